// Stand-in for the JPush SDK's JPushInterface and its message classes: the device side of the
// in-process push server (cn.jpush.server.PushServer). What the server sends reaches the app as the
// SDK's broadcast to the app's JPushMessageReceiver.
package cn.jpush.android.api

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.data.JPushCollectControl
import cn.jpush.server.PushServer
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class CustomMessage : Serializable {
  var messageId: String? = null
  var message: String? = null
  var title: String? = null
  var extra: String? = null
}

class NotificationMessage : Serializable {
  var msgId: String? = null
  var notificationId = 0
  var notificationTitle: String? = null
  var notificationContent: String? = null
  var notificationExtras: String? = null
  var deeplink: String? = null
  @Transient
  var attrs: Bundle? = null
}

class JPushMessage(var sequence: Int, var alias: String?, var tags: Set<String>?, var errorCode: Int) : Serializable

object JPushInterface {
  private const val TAG = "JPush"
  private const val ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE"
  private const val DEFAULT_CHANNEL = "JPush"
  private const val PREFS = "jpush_sdk"
  private const val KEY_REGISTRATION_ID = "registration_id"
  internal const val EXTRA_KIND = "kind"
  internal const val EXTRA_DATA = "data"
  internal const val KIND_REGISTER = "register"
  internal const val KIND_MESSAGE = "message"
  internal const val KIND_ARRIVED = "arrived"
  internal const val KIND_OPENED = "opened"
  internal const val KIND_ALIAS = "alias"
  internal const val KIND_TAGS = "tags"

  private val settings = mutableMapOf<String, Any>()
  private val notificationIds = AtomicInteger()

  /**
   * These settings only go into a map that nothing here reads; in the JPush SDK, setDebugMode
   * turns on the SDK's debug logging.
   */
  @JvmStatic fun setDebugMode(debug: Boolean) { settings["debug"] = debug }
  @JvmStatic fun setCollectControl(context: Context, control: JPushCollectControl) { settings["collect"] = control }
  @JvmStatic fun setSmartPushEnable(context: Context, enable: Boolean) { settings["smartPush"] = enable }
  @JvmStatic fun setGeofenceEnable(context: Context, enable: Boolean) { settings["geofence"] = enable }
  @JvmStatic fun setDataInsightsEnable(context: Context, enable: Boolean) { settings["dataInsights"] = enable }
  @JvmStatic fun setLinkMergeEnable(context: Context, enable: Boolean) { settings["linkMerge"] = enable }

  /** Registers this install with the push server once collection is authorised; the app then gets onRegister. */
  @JvmStatic
  fun init(context: Context) {
    if (!JCollectionAuth.auth) {
      Log.w(TAG, "init skipped: JCollectionAuth is off")
      return
    }
    val app = context.applicationContext
    // The registration ID is made here from a random UUID and kept in shared preferences, whereas
    // the JPush SDK gets it from the JPush server after registering.
    val id = getRegistrationID(app) ?: UUID.randomUUID().toString().replace("-", "").take(19)
    prefs(app).edit().putString(KEY_REGISTRATION_ID, id).apply()
    PushServer.register(id, app)
    deliver(app, KIND_REGISTER, id)
  }

  @JvmStatic
  fun getRegistrationID(context: Context): String? = prefs(context).getString(KEY_REGISTRATION_ID, null)

  @JvmStatic fun stopPush(context: Context) { getRegistrationID(context)?.let { PushServer.setStopped(it, true) } }
  @JvmStatic fun resumePush(context: Context) { getRegistrationID(context)?.let { PushServer.setStopped(it, false) } }

  @JvmStatic
  fun setAlias(context: Context, sequence: Int, alias: String) {
    val code = PushServer.setAlias(getRegistrationID(context), alias)
    deliver(context.applicationContext, KIND_ALIAS, JPushMessage(sequence, alias, null, code))
  }

  @JvmStatic
  fun deleteAlias(context: Context, sequence: Int) {
    val code = PushServer.setAlias(getRegistrationID(context), null)
    deliver(context.applicationContext, KIND_ALIAS, JPushMessage(sequence, null, null, code))
  }

  @JvmStatic fun addTags(context: Context, sequence: Int, tags: Set<String>) = changeTags(context, sequence, tags, true)
  @JvmStatic fun deleteTags(context: Context, sequence: Int, tags: Set<String>) = changeTags(context, sequence, tags, false)

  private fun changeTags(context: Context, sequence: Int, tags: Set<String>, add: Boolean) {
    val code = PushServer.changeTags(getRegistrationID(context), tags, add)
    deliver(context.applicationContext, KIND_TAGS, JPushMessage(sequence, null, tags, code))
  }

  /** What the push server sends to this device: a custom message, or a notification to show. */
  internal fun receive(app: Context, msgId: String, push: JSONObject) {
    push.optJSONObject("message")?.let { m ->
      deliver(app, KIND_MESSAGE, CustomMessage().apply {
        messageId = msgId
        message = m.optString("message")
        title = m.optString("title", null)
        extra = m.optJSONObject("extras")?.toString()
      })
    }
    val n = push.optJSONObject("notification") ?: return
    val msg = NotificationMessage().apply {
      this.msgId = msgId
      notificationId = notificationIds.incrementAndGet()
      notificationTitle = n.optString("title")
      notificationContent = n.optString("content")
      notificationExtras = n.optJSONObject("extras")?.toString()
      deeplink = n.optString("deeplink", null)
    }
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val channel = n.optString("channel_id", DEFAULT_CHANNEL)
    if (nm.getNotificationChannel(channel) == null) {
      nm.createNotificationChannel(NotificationChannel(channel, DEFAULT_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT))
    }
    val open = PendingIntent.getBroadcast(
      app, msg.notificationId, intent(app, KIND_OPENED, msg),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    nm.notify(msg.notificationId, Notification.Builder(app, channel)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(msg.notificationTitle)
      .setContentText(msg.notificationContent)
      .setContentIntent(open)
      .setAutoCancel(true)
      .build())
    deliver(app, KIND_ARRIVED, msg)
  }

  private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun intent(app: Context, kind: String, data: Serializable) =
    Intent(ACTION_RECEIVER_MESSAGE).setPackage(app.packageName).putExtra(EXTRA_KIND, kind).putExtra(EXTRA_DATA, data)

  private fun deliver(app: Context, kind: String, data: Serializable) = app.sendBroadcast(intent(app, kind, data))
}
