/*
 * Bridges JavaScript calls to the JPush SDK on Android as an Expo module named IxvoroJPush:
 * privacy consent, SDK start, stop and resume, registration ID, alias and tag calls, and hand-over
 * of a pending notification. initPush stores the ReactContext in the companion, and emit uses it
 * to send events to JS through RCTDeviceEventEmitter. Until initPush has run, emit drops events,
 * so JS must pull any stored notification with getInitialNotification. initPush runs its steps in
 * this order: grant collection auth, apply limits, create the channel, set debug mode, init the
 * SDK, then apply limits again.
 */
package cn.jiguang.rnbridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JPush 推送原生桥（Android）。
 *
 * 事件通过 RCTDeviceEventEmitter 回传 JS，见 Companion.emit。
 */
class JPushModule : Module() {

    companion object {
        const val PUSH_CHANNEL_ID = "ixvoro_im_chat"
        const val PUSH_CHANNEL_NAME = "聊天消息"

        /**
         * Volatile so that a context stored by initPush on one thread is seen by threads that
         * later call emit. It stays null until initPush succeeds.
         */
        @Volatile
        var reactContextRef: ReactContext? = null

        /**
         * When no context is stored, the event is logged and lost. Failures in the map conversion
         * or the emitter are logged and never thrown to the caller.
         */
        fun emit(name: String, body: Map<String, Any?>) {
            val ctx = reactContextRef ?: run {
                Log.w("IxvoroJPush", "emit($name) dropped: ReactContext not ready (initPush 未调用，需 JS 拉取 getInitialNotification)")
                return
            }
            try {
                val emitter = ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                emitter.emit(name, Arguments.makeNativeMap(body))
            } catch (e: Exception) {
                Log.w("IxvoroJPush", "emit($name) failed: ${e.message}")
            }
        }

        fun bundleToMap(bundle: Bundle?): Map<String, Any?>? {
            // A null or empty bundle gives null, not an empty map, so callers can tell that there
            // were no extras.
            if (bundle == null || bundle.isEmpty) return null
            val map = mutableMapOf<String, Any?>()
            for (key in bundle.keySet()) {
                map[key] = bundle.get(key)
            }
            return map
        }
    }

    override fun definition() = ModuleDefinition {
        Name("IxvoroJPush")

        // Resolves false when there is no ReactContext. Otherwise it saves the choice, passes it
        // to JCollectionAuth and to PrivacyConsentGate.syncAMapPrivacy, then resolves true.
        AsyncFunction("setPrivacyConsent") { consented: Boolean ->
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction false
            // The !! throws if the application context is null, which rejects the JS promise.
            val app = ctx.applicationContext!!
            PrivacyConsentGate.saveConsent(app, consented)
            JCollectionAuth.setAuth(app, consented)
            PrivacyConsentGate.syncAMapPrivacy(app, consented)
            true
        }

        AsyncFunction("initPush") { debug: Boolean ->
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction false
            // The context is stored before the SDK starts, so events raised during init can
            // already reach JS.
            reactContextRef = ctx
            // Collection auth is granted here whatever consent was saved, so JS should call
            // initPush only after consent.
            JCollectionAuth.setAuth(ctx.applicationContext, true)
            applyCollectionLimits(ctx.applicationContext)
            ensureNotificationChannel(ctx.applicationContext)
            JPushInterface.setDebugMode(debug)
            JPushInterface.init(ctx)
            applyCollectionLimits(ctx.applicationContext)
            true
        }

        AsyncFunction("stopPush") {
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction null
            JPushInterface.stopPush(ctx)
            null
        }

        AsyncFunction("resumePush") {
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction null
            JPushInterface.resumePush(ctx)
            null
        }

        AsyncFunction("getRegistrationID") {
            // JS always gets a string: empty both when there is no context and when the SDK has no
            // ID yet.
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction ""
            JPushInterface.getRegistrationID(ctx) ?: ""
        }

        // The sequence is passed unchanged to the SDK. The promise resolves with no value, and the
        // outcome is not returned here.
        AsyncFunction("setAlias") { sequence: Int, alias: String ->
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction
            JPushInterface.setAlias(ctx, sequence, alias)
        }

        AsyncFunction("deleteAlias") { sequence: Int ->
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction
            JPushInterface.deleteAlias(ctx, sequence)
        }

        AsyncFunction("addTags") { sequence: Int, tags: List<String> ->
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction
            // Tags become a set, so duplicates collapse: ["a","a","b"] is sent as {"a","b"}.
            JPushInterface.addTags(ctx, sequence, tags.toSet())
        }

        AsyncFunction("deleteTags") { sequence: Int, tags: List<String> ->
            val ctx = appContext.reactContext as? ReactContext ?: return@AsyncFunction
            JPushInterface.deleteTags(ctx, sequence, tags.toSet())
        }

        /**
         * 取出并清空待处理的通知，供 JS 拉取；无通知时返回空 Map。
         */
        Function<Any>("getInitialNotification") {
            // Reading the value and then clearing it means the same notification is not returned
            // by a later call.
            val notification = PushMessageReceiver.pendingNotification
            PushMessageReceiver.pendingNotification = null
            notification ?: emptyMap<String, Any>()
        }
    }

    private fun applyCollectionLimits(app: Context) {
        PrivacyConsentGate.applyCollectionLimits(app)
    }

    /** 创建聊天消息通知渠道（已存在时跳过）。 */
    private fun ensureNotificationChannel(app: Context) {
        // Notification channels exist only from API 26 (O), so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is kept as it is, so changes to these settings do not reach
            // installs where the channel already exists.
            if (nm.getNotificationChannel(PUSH_CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    PUSH_CHANNEL_ID,
                    PUSH_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "私聊、群聊等聊天消息提醒"
                    enableVibration(true)
                    // No delay, then 250 ms on, 250 ms off and 250 ms on.
                    vibrationPattern = longArrayOf(0, 250, 250, 250)
                    enableLights(true)
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                }
                nm.createNotificationChannel(ch)
            }
        } catch (e: Throwable) {
            // Any failure is only logged, so initPush still goes on to start the SDK.
            Log.w("IxvoroJPush", "ensureNotificationChannel failed: ${e.message}")
        }
    }
}
