// Stand-in for the JPush SDK's JPushMessageReceiver and JCommonService: the SDK's broadcast to the
// app is turned into the callbacks an app receiver overrides.
package cn.jpush.android.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

/**
 * The service has an empty body and can't be bound, whereas in the JPush SDK the app's subclass of
 * JCommonService hosts the SDK's connection.
 */
open class JCommonService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
}

abstract class JPushMessageReceiver : BroadcastReceiver() {
  @Suppress("DEPRECATION")
  override fun onReceive(context: Context, intent: Intent) {
    val data = intent.getSerializableExtra(JPushInterface.EXTRA_DATA)
    when (intent.getStringExtra(JPushInterface.EXTRA_KIND)) {
      JPushInterface.KIND_REGISTER -> onRegister(context, data as String)
      JPushInterface.KIND_MESSAGE -> onMessage(context, data as CustomMessage)
      JPushInterface.KIND_ARRIVED -> onNotifyMessageArrived(context, data as NotificationMessage)
      JPushInterface.KIND_OPENED -> onNotifyMessageOpened(context, data as NotificationMessage)
      JPushInterface.KIND_ALIAS -> onAliasOperatorResult(context, data as JPushMessage)
      JPushInterface.KIND_TAGS -> onTagOperatorResult(context, data as JPushMessage)
    }
  }

  open fun onRegister(context: Context, registrationId: String) {}
  open fun onMessage(context: Context, message: CustomMessage) {}
  open fun onNotifyMessageArrived(context: Context, notifyMessage: NotificationMessage) {}
  open fun onNotifyMessageOpened(context: Context, notifyMessage: NotificationMessage) {}
  open fun onAliasOperatorResult(context: Context, message: JPushMessage) {}
  open fun onTagOperatorResult(context: Context, message: JPushMessage) {}
}
