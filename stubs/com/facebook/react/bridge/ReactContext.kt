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

  fun onHostResume(activity: Activity?) { currentActivity = activity }

  fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.addIfAbsent(listener) }

  fun removeActivityEventListener(listener: ActivityEventListener) { activityEventListeners.remove(listener) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      jsCallHandler?.invoke(method.name, args?.toList() ?: emptyList())
      null
    })
}

object Arguments {
  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>?): Map<String, Any?> = LinkedHashMap(map ?: emptyMap())
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
