// Stand-in for the JPush push server, in process: keeps each registered device's alias, tags and
// stopped state, and sends a push to the devices its target names.
package cn.jpush.server

import android.content.Context
import cn.jpush.android.api.JPushInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object PushServer {
  const val OK = 0
  const val ERROR_INVALID_PARAMETER = 6001
  const val ERROR_NOT_REGISTERED = 6013

  private class Device(var app: Context) {
    var alias: String? = null
    val tags = linkedSetOf<String>()
    var stopped = false
  }

  private val devices = ConcurrentHashMap<String, Device>()
  private val messageIds = AtomicLong(System.currentTimeMillis())

  fun register(registrationId: String, app: Context) {
    devices.getOrPut(registrationId) { Device(app) }.app = app
  }

  fun setStopped(registrationId: String, stopped: Boolean) {
    devices[registrationId]?.stopped = stopped
  }

  /** A null alias deletes it; a blank one is refused. */
  fun setAlias(registrationId: String?, alias: String?): Int {
    val device = devices[registrationId ?: ""] ?: return ERROR_NOT_REGISTERED
    if (alias != null && alias.isBlank()) return ERROR_INVALID_PARAMETER
    device.alias = alias
    return OK
  }

  fun changeTags(registrationId: String?, tags: Set<String>, add: Boolean): Int {
    val device = devices[registrationId ?: ""] ?: return ERROR_NOT_REGISTERED
    if (tags.isEmpty() || tags.any { it.isBlank() }) return ERROR_INVALID_PARAMETER
    if (add) device.tags += tags else device.tags -= tags
    return OK
  }

  /**
   * Sends [push] to every device that its target names ("all": true, "registration_id", "alias" or
   * "tag") and that isn't stopped; it carries a "message" (message, title, extras) or a
   * "notification" (title, content, extras, deeplink, channel_id). Returns how many devices got it.
   */
  fun send(push: JSONObject): Int {
    require(push.has("message") || push.has("notification")) { "a push needs a message or a notification" }
    val targets = devices.filter { (id, device) ->
      !device.stopped && when {
        push.optBoolean("all") -> true
        push.has("registration_id") -> push.getString("registration_id") == id
        push.has("alias") -> push.getString("alias") == device.alias
        push.has("tag") -> push.getString("tag") in device.tags
        else -> false
      }
    }
    targets.values.forEach { JPushInterface.receive(it.app, messageIds.incrementAndGet().toString(), push) }
    return targets.size
  }
}
