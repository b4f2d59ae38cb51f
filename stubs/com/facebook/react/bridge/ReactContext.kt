// Stand-in for React Native's bridge (ReactContext, JavaScriptModule, ActivityEventListener,
// Arguments, UiThreadUtil): the JS side is whatever handler the host installs.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set

  /** The JS side: receives every call made on a JavaScriptModule (method name, arguments). */
  var jsCallHandler: ((String, List<Any?>) -> Unit)? = null

  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  /**
   * Only records the activity, whereas React Native's onHostResume also calls its lifecycle
   * listeners.
   */
  fun onHostResume(activity: Activity?) { currentActivity = activity }

  fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.addIfAbsent(listener) }

  fun removeActivityEventListener(listener: ActivityEventListener) { activityEventListeners.remove(listener) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  /**
   * Calls reach jsCallHandler at once on the calling thread and are dropped when it is unset;
   * React Native queues them for the JS thread.
   */
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      jsCallHandler?.invoke(method.name, args?.toList() ?: emptyList())
      null
    })
}

object Arguments {
  /** Copies the map as the bridge does, nested maps and lists too; a value of any other type can't cross to JS. */
  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>?): Map<String, Any?> =
    LinkedHashMap<String, Any?>().apply { map?.forEach { (key, value) -> put(key, makeNativeObject(value)) } }

  private fun makeNativeObject(value: Any?): Any? = when (value) {
    null, is Boolean, is Number, is String -> value
    is Map<*, *> -> makeNativeMap(value.entries.associate { (key, v) -> key.toString() to v })
    is List<*> -> value.map(::makeNativeObject)
    else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
  }
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
