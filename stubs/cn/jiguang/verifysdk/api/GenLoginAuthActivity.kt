// Stand-in for the JVerification SDK's authorization page: the masked number, the slogan and the
// login button laid out from the JVerifyUIConfig, with the SDK's own CheckBox and agreement text.
package cn.jiguang.verifysdk.api

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference

class GenLoginAuthActivity : Activity() {
  private val request = JVerificationInterface.authRequest
  private var operator: String? = null
  private var answered = false
  private var shown = false
  private lateinit var checkBox: CheckBox

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    JVerificationInterface.authPage = WeakReference(this)
    operator = JVerificationInterface.operatorType(this)
    val config = JVerificationInterface.uiConfig
    val root = RelativeLayout(this)
    // Only the background image, number, slogan, login button and agreement are drawn in this
    // stub; the SDK's page also shows a navigation bar and logo as the config directs.
    drawable(config.authBGImgPath)?.let { root.setBackgroundResource(it) }

    root.addView(TextView(this).apply {
      text = JVerificationInterface.maskedNumber(this@GenLoginAuthActivity)
      setTextColor(config.numberColor)
      textSize = config.numberSize.toFloat()
      if (config.numberTextBold) typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    }, place(config.numberFieldWidth, config.numberFieldHeight, config.numFieldOffsetY))

    root.addView(TextView(this).apply {
      text = "${operatorName()}提供认证服务"
      setTextColor(config.sloganTextColor)
      textSize = config.sloganTextSize.toFloat()
    }, place(0, 0, config.sloganOffsetY))

    root.addView(Button(this).apply {
      text = config.logBtnText
      setTextColor(config.logBtnTextColor)
      textSize = config.logBtnTextSize.toFloat()
      if (config.logBtnTextBold) typeface = Typeface.DEFAULT_BOLD
      drawable(config.logBtnImgPath)?.let { setBackgroundResource(it) }
      setOnClickListener { onLoginClicked() }
    }, place(config.logBtnWidth, config.logBtnHeight, config.logBtnOffsetY))

    checkBox = CheckBox(this)
    val agreement = LinearLayout(this).apply {
      addView(checkBox)
      addView(TextView(this@GenLoginAuthActivity).apply {
        text = "登录即同意《${operatorName()}认证服务条款》并使用本机号码登录"
      })
    }
    root.addView(agreement, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
      addRule(RelativeLayout.CENTER_HORIZONTAL)
    })
    setContentView(root)
  }

  override fun onResume() {
    super.onResume()
    if (!shown) {
      shown = true
      request?.third?.onEvent(JVerificationInterface.EVENT_AUTH_PAGE_SHOWN, "auth page shown")
    }
  }

  /** Leaving the page without an answer is the user's cancel. */
  override fun finish() {
    if (!answered) answer(JVerificationInterface.CODE_LOGIN_CANCELLED, "用户取消获取loginToken")
    super.finish()
  }

  private fun onLoginClicked() {
    if (!checkBox.isChecked) {
      Toast.makeText(this, "请先阅读并同意认证服务条款", Toast.LENGTH_SHORT).show()
      return
    }
    // The login token here is a random UUID from newToken, made on the device, unlike the
    // JVerification SDK, where the token comes from the operator's network.
    answer(JVerificationInterface.CODE_LOGIN_SUCCESS, JVerificationInterface.newToken())
    if (request?.first != false) finish()
  }

  private fun answer(code: Int, content: String) {
    answered = true
    request?.second?.onResult(code, content, operator, null)
  }

  private fun operatorName() = when (operator) {
    "CM" -> "中国移动"
    "CU" -> "中国联通"
    "CT" -> "中国电信"
    "CMHK" -> "中国移动香港"
    else -> "运营商"
  }

  private fun drawable(name: String?): Int? =
    name?.let { resources.getIdentifier(it, "drawable", packageName) }?.takeIf { it != 0 }

  /** Centred horizontally, [offsetY] dp from the top; a size of 0 wraps the content. */
  private fun place(widthDp: Int, heightDp: Int, offsetY: Int) = RelativeLayout.LayoutParams(
    if (widthDp > 0) dp(widthDp) else ViewGroup.LayoutParams.WRAP_CONTENT,
    if (heightDp > 0) dp(heightDp) else ViewGroup.LayoutParams.WRAP_CONTENT,
  ).apply {
    addRule(RelativeLayout.CENTER_HORIZONTAL)
    topMargin = dp(offsetY)
  }

  private fun dp(value: Int) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
