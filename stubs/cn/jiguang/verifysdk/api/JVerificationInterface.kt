// Stand-in for the JVerification SDK (cn.jiguang.verifysdk.api), a sign-in service through the
// mobile operator: the operator and number come from the SIM that TelephonyManager reports, and
// loginAuth opens GenLoginAuthActivity, the SDK's authorization page. Callbacks come on the main thread.
package cn.jiguang.verifysdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONObject

interface RequestCallback<T> {
  fun onResult(code: Int, content: T?)
}

interface PreLoginListener {
  fun onResult(code: Int, content: String?, extra: JSONObject?)
}

interface VerifyListener {
  fun onResult(code: Int, content: String?, operator: String?, extra: JSONObject?)
}

abstract class AuthPageEventListener {
  abstract fun onEvent(cmd: Int, msg: String?)
}

class JVerifyCollectControl private constructor(val allowed: Map<String, Boolean>) {
  class Builder {
    private val allowed = mutableMapOf<String, Boolean>()
    fun imei(on: Boolean) = apply { allowed["imei"] = on }
    fun mac(on: Boolean) = apply { allowed["mac"] = on }
    fun imsi(on: Boolean) = apply { allowed["imsi"] = on }
    fun cell(on: Boolean) = apply { allowed["cell"] = on }
    fun build() = JVerifyCollectControl(allowed.toMap())
  }
}

object JVerificationInterface {
  const val CODE_INIT_SUCCESS = 8000
  const val CODE_INIT_FAILED = 8004
  const val CODE_PRELOGIN_SUCCESS = 7000
  const val CODE_PRELOGIN_FAILED = 7001
  const val CODE_TOKEN_SUCCESS = 2000
  const val CODE_TOKEN_FAILED = 2001
  const val CODE_LOGIN_SUCCESS = 6000
  const val CODE_LOGIN_FAILED = 6001
  const val CODE_LOGIN_CANCELLED = 6002
  const val EVENT_AUTH_PAGE_SHOWN = 2

  private val main = Handler(Looper.getMainLooper())
  private val settings = mutableMapOf<String, Any>()
  private var auth = false
  @Volatile
  private var initSuccess = false
  private var preLoginCache: JSONObject? = null

  /** What the authorization page reads: the UI config and the pending loginAuth call. */
  internal var uiConfig = JVerifyUIConfig.Builder().build()
  internal var authRequest: Triple<Boolean, VerifyListener, AuthPageEventListener?>? = null
  internal var authPage = WeakReference<Activity>(null)

  @JvmStatic fun setDebugMode(debug: Boolean) { settings["debug"] = debug }
  @JvmStatic fun setCollectControl(context: Context, control: JVerifyCollectControl) { settings["collect"] = control }
  @JvmStatic fun setAuth(context: Context, auth: Boolean) { this.auth = auth }

  @JvmStatic
  fun init(context: Context, callback: RequestCallback<String>) {
    // Init in this stub succeeds exactly when setAuth was given true, with no network exchange,
    // unlike the JVerification SDK, which contacts its servers before reporting success.
    main.post {
      initSuccess = auth
      if (auth) callback.onResult(CODE_INIT_SUCCESS, "init success")
      else callback.onResult(CODE_INIT_FAILED, "init failed: auth is off")
    }
  }

  @JvmStatic fun isInitSuccess() = initSuccess

  /** CM, CU, CT or CMHK from the SIM's MCC+MNC; null when unknown. */
  @JvmStatic
  fun operatorType(context: Context): String? =
    when (context.getSystemService(TelephonyManager::class.java)?.simOperator) {
      "46000", "46002", "46004", "46007", "46008" -> "CM"
      "46001", "46006", "46009" -> "CU"
      "46003", "46005", "46011" -> "CT"
      "45412", "45413" -> "CMHK"
      else -> null
    }

  @JvmStatic fun checkVerifyEnable(context: Context) = operatorType(context) != null

  @JvmStatic
  fun preLogin(context: Context, timeout: Int, listener: PreLoginListener) {
    val operator = operatorType(context)
    main.post {
      when {
        !initSuccess -> listener.onResult(CODE_PRELOGIN_FAILED, "not initialised", null)
        operator == null -> listener.onResult(CODE_PRELOGIN_FAILED, "no operator", null)
        else -> {
          // Prefetch here builds the result from the SIM and caches it, without the
          // cellular-network request the SDK makes to the operator.
          val extra = preLoginCache ?: JSONObject()
            .put("operator", operator)
            .put("securityNum", maskedNumber(context))
            .put("expiredTime", 3600)
          preLoginCache = extra
          listener.onResult(CODE_PRELOGIN_SUCCESS, "预取号成功", extra)
        }
      }
    }
  }

  @JvmStatic fun clearPreLoginCache() { preLoginCache = null }

  @JvmStatic
  fun getToken(context: Context, timeout: Int, listener: VerifyListener) {
    val operator = operatorType(context)
    main.post {
      // The token here is a random UUID, not one issued by the operator as in the SDK.
      if (initSuccess && operator != null) listener.onResult(CODE_TOKEN_SUCCESS, newToken(), operator, null)
      else listener.onResult(CODE_TOKEN_FAILED, "verification not possible", operator, null)
    }
  }

  @JvmStatic fun setCustomUIWithConfig(config: JVerifyUIConfig) { uiConfig = config }

  @JvmStatic
  fun loginAuth(context: Context, autoFinish: Boolean, listener: VerifyListener, eventListener: AuthPageEventListener?) {
    val operator = operatorType(context)
    if (!initSuccess || operator == null) {
      main.post { listener.onResult(CODE_LOGIN_FAILED, "verification not possible", operator, null) }
      return
    }
    authRequest = Triple(autoFinish, listener, eventListener)
    context.startActivity(Intent(context, GenLoginAuthActivity::class.java))
  }

  @JvmStatic fun dismissLoginAuthActivity() { authPage.get()?.finish() }

  internal fun newToken() = UUID.randomUUID().toString().replace("-", "")

  /** 138****5678 from the SIM's line number, "" when it has none. */
  internal fun maskedNumber(context: Context): String {
    // The masked number in this stub comes from the SIM's line number on the device; the SDK
    // receives it from the operator during prefetch.
    val digits = context.getSystemService(TelephonyManager::class.java)?.line1Number.orEmpty().filter { it.isDigit() }.takeLast(11)
    return if (digits.length < 11) "" else digits.take(3) + "****" + digits.takeLast(4)
  }
}
