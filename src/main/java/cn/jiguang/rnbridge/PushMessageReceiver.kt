/*
 * Receives JPush callbacks and forwards each one to JS through JPushModule.emit under its own
 * event name. Custom messages, alias and tag results, and registration are each turned into a
 * small map, while notification arrival and opening share notifyMessageToMap. An opened
 * notification is also kept in the shared pendingNotification field, where other code can read it
 * after the event. Extras come from the message's attrs bundle when bundleToMap returns a map.
 * Otherwise they come from parsing the notificationExtras JSON string into nested maps and lists.
 */
package cn.jiguang.rnbridge

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import org.json.JSONArray
import org.json.JSONObject

class PushMessageReceiver : JPushMessageReceiver() {

    companion object {
        @Volatile
        var pendingNotification: Map<String, Any?>? = null
    }

    override fun onMessage(context: Context, message: CustomMessage) {
        JPushModule.emit(
            "onMessage",
            mapOf(
                "message" to message.message,
                "title" to message.title,
                "extras" to message.extra,
                "messageId" to message.messageId,
            ),
        )
    }

    override fun onNotifyMessageArrived(context: Context, notifyMessage: NotificationMessage) {
        JPushModule.emit("onNotifyArrived", notifyMessageToMap(notifyMessage))
    }

    override fun onNotifyMessageOpened(context: Context, notifyMessage: NotificationMessage) {
        Log.i(
            "IxvoroJPush",
            "onNotifyMessageOpened msgId=${notifyMessage.msgId} extras=${notifyMessage.notificationExtras}",
        )
        val map = notifyMessageToMap(notifyMessage)
        // Stored before emit, so the map is kept even if emitting throws.
        pendingNotification = map
        JPushModule.emit("onNotifyOpened", map)
    }

    override fun onAliasOperatorResult(context: Context, message: JPushMessage) {
        JPushModule.emit(
            "onAliasResult",
            mapOf(
                "sequence" to message.sequence,
                "alias" to (message.alias ?: ""),
                "resultCode" to message.errorCode,
            ),
        )
    }

    override fun onTagOperatorResult(context: Context, message: JPushMessage) {
        JPushModule.emit(
            "onTagResult",
            mapOf(
                "sequence" to message.sequence,
                "tags" to (message.tags?.toList() ?: emptyList<String>()),
                "resultCode" to message.errorCode,
            ),
        )
    }

    override fun onRegister(context: Context, registrationId: String) {
        JPushModule.emit("onRegister", mapOf("registrationId" to registrationId))
    }

    private fun notifyMessageToMap(message: NotificationMessage): Map<String, Any?> {
        // The JSON fallback is used only when bundleToMap returns null; an empty map from it is
        // kept as is.
        val extrasMap = JPushModule.bundleToMap(message.attrs)
            ?: extrasJsonToMap(message.notificationExtras)
        return mapOf(
            "title" to message.notificationTitle,
            "content" to message.notificationContent,
            "msgId" to message.msgId,
            "extras" to message.notificationExtras,
            "deeplink" to message.deeplink,
            "extra" to extrasMap,
        )
    }

    private fun extrasJsonToMap(json: String?): Map<String, Any?>? {
        // Null or blank input gives null rather than an empty map, and malformed JSON also gives
        // null through runCatching.
        if (json.isNullOrBlank()) return null
        return runCatching {
            val obj = JSONObject(json)
            buildMap {
                for (key in obj.keys()) {
                    // {"a":1,"b":{"c":[2]}} gives a=1 and b as a map holding a list, which the
                    // bridge can carry.
                    put(key, jsonToValue(obj.opt(key)))
                }
            }
        }.getOrNull()
    }

    private fun jsonToValue(value: Any?): Any? = when (value) {
        // JSONObject.NULL marks JSON null and becomes Kotlin null. Nested objects and arrays
        // recurse, and numbers, strings and booleans pass through unchanged.
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { jsonToValue(value.opt(it)) }
        is JSONArray -> List(value.length()) { jsonToValue(value.opt(it)) }
        else -> value
    }
}
