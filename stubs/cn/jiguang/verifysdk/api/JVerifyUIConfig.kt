// Stand-in for the JVerification SDK's JVerifyUIConfig: the authorization page's look, as its Builder sets it.
package cn.jiguang.verifysdk.api

import android.graphics.Color

class JVerifyUIConfig private constructor() {
  internal var authBGImgPath: String? = null
  /**
   * In this stub, GenLoginAuthActivity never reads navHidden, statusBarTransparent,
   * statusBarDarkMode or logoHidden, so these settings have no visible effect, unlike the SDK's
   * authorization page.
   */
  internal var navHidden = false
  internal var statusBarTransparent = false
  internal var statusBarDarkMode = false
  internal var logoHidden = false
  internal var numberColor = Color.BLACK
  internal var numberSize = 18
  internal var numberTextBold = false
  internal var numFieldOffsetY = 150
  internal var numberFieldWidth = 0
  internal var numberFieldHeight = 0
  internal var sloganTextColor = Color.GRAY
  internal var sloganTextSize = 12
  internal var sloganOffsetY = 200
  internal var logBtnText = "本机号码一键登录"
  internal var logBtnTextColor = Color.WHITE
  internal var logBtnTextSize = 16
  internal var logBtnTextBold = false
  internal var logBtnImgPath: String? = null
  internal var logBtnWidth = 0
  internal var logBtnHeight = 48
  internal var logBtnOffsetY = 260

  class Builder {
    private val config = JVerifyUIConfig()
    fun setAuthBGImgPath(path: String) = apply { config.authBGImgPath = path }
    fun setNavHidden(hidden: Boolean) = apply { config.navHidden = hidden }
    fun setStatusBarTransparent(transparent: Boolean) = apply { config.statusBarTransparent = transparent }
    fun setStatusBarDarkMode(dark: Boolean) = apply { config.statusBarDarkMode = dark }
    fun setLogoHidden(hidden: Boolean) = apply { config.logoHidden = hidden }
    fun setNumberColor(color: Int) = apply { config.numberColor = color }
    fun setNumberSize(size: Int) = apply { config.numberSize = size }
    fun setNumberTextBold(bold: Boolean) = apply { config.numberTextBold = bold }
    fun setNumFieldOffsetY(dp: Int) = apply { config.numFieldOffsetY = dp }
    fun setNumberFieldWidth(dp: Int) = apply { config.numberFieldWidth = dp }
    fun setNumberFieldHeight(dp: Int) = apply { config.numberFieldHeight = dp }
    fun setSloganTextColor(color: Int) = apply { config.sloganTextColor = color }
    fun setSloganTextSize(size: Int) = apply { config.sloganTextSize = size }
    fun setSloganOffsetY(dp: Int) = apply { config.sloganOffsetY = dp }
    fun setLogBtnText(text: String) = apply { config.logBtnText = text }
    fun setLogBtnTextColor(color: Int) = apply { config.logBtnTextColor = color }
    fun setLogBtnTextSize(size: Int) = apply { config.logBtnTextSize = size }
    fun setLogBtnTextBold(bold: Boolean) = apply { config.logBtnTextBold = bold }
    fun setLogBtnImgPath(path: String) = apply { config.logBtnImgPath = path }
    fun setLogBtnWidth(dp: Int) = apply { config.logBtnWidth = dp }
    fun setLogBtnHeight(dp: Int) = apply { config.logBtnHeight = dp }
    fun setLogBtnOffsetY(dp: Int) = apply { config.logBtnOffsetY = dp }
    fun build() = config
  }
}
