// Stand-in for the JCore SDK's JCollectionAuth: keeps the collection consent and auto-wakeup settings.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
  @Volatile
  internal var auth = false
    private set

  @Volatile
  internal var autoWakeup = true
    private set

  @JvmStatic
  fun setAuth(context: Context?, auth: Boolean) { this.auth = auth }

  @JvmStatic
  fun enableAutoWakeup(context: Context?, enable: Boolean) { autoWakeup = enable }
}
