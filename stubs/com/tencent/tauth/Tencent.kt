// Stand-in for the QQ open SDK (Tencent, IUiListener, UiError), a sign-in and share service: login
// and share start the QQ app's activity for a result, as the SDK does, and onActivityResultData
// turns its answer into the listener's callbacks.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import org.json.JSONObject

interface IUiListener {
  fun onComplete(result: Any?)
  fun onError(uiError: UiError?)
  fun onCancel()
  fun onWarning(code: Int)
}

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)

class Tencent private constructor(private val appId: String, private val context: Context) {
  private var sessionExpiresAt = 0L

  /**
   * Only an expiry is kept, set from a login answer, with no token or openid; the QQ SDK's
   * isSessionValid also needs the access token and openid the app sets with setAccessToken and
   * setOpenId.
   */
  val isSessionValid: Boolean
    get() = System.currentTimeMillis() < sessionExpiresAt

  /** True when the QQ app is installed. */
  fun isSupportSSOLogin(activity: Activity?): Boolean = try {
    (activity ?: context).packageManager.getPackageInfo(QQ_PACKAGE, 0)
    true
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }

  fun login(activity: Activity?, scope: String, listener: IUiListener): Int =
    startQQ(activity, REQUEST_LOGIN, Bundle().apply { putString("scope", scope) }, listener)

  fun shareToQQ(activity: Activity?, params: Bundle, listener: IUiListener) {
    startQQ(activity, REQUEST_QQ_SHARE, params, listener)
  }

  private fun startQQ(activity: Activity?, requestCode: Int, params: Bundle, listener: IUiListener): Int {
    if (activity == null || !isSupportSSOLogin(activity)) {
      listener.onError(UiError(-1, "QQ can't be started", if (activity == null) "no activity" else "QQ not installed"))
      return -1
    }
    activity.startActivityForResult(
      Intent().setClassName(QQ_PACKAGE, QQ_ACTIVITY)
        .putExtra(KEY_REQUEST, requestCode)
        .putExtra(KEY_APP_ID, appId)
        .putExtra(KEY_PARAMS, params),
      requestCode,
    )
    return 0
  }

  companion object {
    const val REQUEST_LOGIN = 11101
    const val REQUEST_QQ_SHARE = 10103
    internal const val QQ_PACKAGE = "com.tencent.mobileqq"
    internal const val QQ_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity"
    internal const val KEY_REQUEST = "key_request"
    internal const val KEY_APP_ID = "key_app_id"
    internal const val KEY_PARAMS = "key_params"
    internal const val KEY_RESPONSE = "key_response"
    internal const val KEY_ERROR_CODE = "key_error_code"
    internal const val KEY_ERROR_MSG = "key_error_msg"

    /** The instance the SDK's static result handling reports a login to. */
    private var current: Tencent? = null

    /**
     * authority is ignored here; in the QQ SDK it names the app's FileProvider, which is used to
     * share files with QQ.
     */
    @JvmStatic
    fun createInstance(appId: String, context: Context, authority: String): Tencent? = createInstance(appId, context)

    @JvmStatic
    fun createInstance(appId: String, context: Context): Tencent? {
      if (appId.isBlank()) return null
      return Tencent(appId, context.applicationContext).also { current = it }
    }

    @JvmStatic
    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
      if (listener == null || (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE)) return false
      when {
        resultCode != Activity.RESULT_OK || data == null -> listener.onCancel()
        data.hasExtra(KEY_ERROR_CODE) ->
          listener.onError(UiError(data.getIntExtra(KEY_ERROR_CODE, -1), data.getStringExtra(KEY_ERROR_MSG), data.getStringExtra(KEY_ERROR_MSG)))
        else -> {
          val response = JSONObject(data.getStringExtra(KEY_RESPONSE) ?: "{}")
          if (requestCode == REQUEST_LOGIN && response.has("expires_in")) {
            current?.sessionExpiresAt = System.currentTimeMillis() + response.optLong("expires_in") * 1000
          }
          listener.onComplete(response)
        }
      }
      return true
    }
  }
}
