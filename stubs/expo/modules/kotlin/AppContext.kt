// Stand-in for Expo modules core's AppContext, Promise and ActivityProvider: what the modules read of the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext

/** What JS gets back from an async call: one value or one rejection. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

interface ActivityProvider {
  val currentActivity: Activity?
}

/** The host's context for every module: the React context and its foreground Activity. */
class AppContext(val reactContext: Context?) : ActivityProvider {
  override val currentActivity: Activity?
    get() = (reactContext as? ReactContext)?.currentActivity

  val activityProvider: ActivityProvider?
    get() = this
}
