/*
 * Tests the IxvoroJVerification module through the example host, against the sign-in stub that
 * reads the operator and number from the shadowed TelephonyManager. result parses the last printed
 * answer as a JSON object. openAuthPage inits the SDK and runs loginAuth, and the host's settle
 * then brings the started page to the front. The page tests find views by their text, tap them
 * through the host, and check for a single answer and that the page finishes.
 */
package com.ixvoro.jverification

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixvoro.example.HostTest
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JVerificationModuleTest : HostTest() {
  /**
   * A getter, so each use reads the shadow of the current test's app.
   */
  private val sim get() = shadowOf(host.app.getSystemService(TelephonyManager::class.java))

  private fun result(vararg lines: String) = JSONObject(run(*lines).last().removePrefix("-> "))

  /**
   * Collects TextViews depth-first. Buttons are TextViews, so they are included.
   */
  private fun texts(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

  /** Opens the auth page and returns it once the module has styled it. */
  private fun openAuthPage(): android.app.Activity {
    run("IxvoroJVerification.initSDK [false]", "IxvoroJVerification.loginAuth []")
    return host.frontActivity().also { assertTrue(it.javaClass.name.contains("GenLoginAuthActivity")) }
  }

  @Test
  fun initSdkReadiesTheClient() {
    assertEquals(listOf("-> {\"code\":8000,\"content\":\"init success\"}", "-> true", "-> null"),
      run("IxvoroJVerification.initSDK [false]", "IxvoroJVerification.isSetupClient []", "IxvoroJVerification.setDebug [true]"))
  }

  @Test
  fun preLoginKeepsOnlyNonEmptyStringExtras() {
    // The numeric expiredTime extra is dropped, leaving the operator and the masked number built
    // from the host's line number.
    assertEquals("{\"code\":7000,\"content\":\"预取号成功\",\"operator\":\"CM\",\"securityNum\":\"138****5678\"}",
      result("IxvoroJVerification.initSDK [false]", "IxvoroJVerification.preLogin [5000]").toString())
    sim.setLine1Number("")
    // The cache is cleared first because preLogin reuses cached extras. An empty line number gives
    // an empty masked number, which is then left out.
    assertFalse(result("IxvoroJVerification.clearPreLoginCache []", "IxvoroJVerification.preLogin [5000]").has("securityNum"))
  }

  @Test
  fun verifyIsEnabledOnlyWithAKnownOperator() {
    assertEquals(listOf("-> true"), run("IxvoroJVerification.checkVerifyEnable []"))
    // An operator code the SIM check does not know makes verify unavailable.
    sim.setSimOperator("00101")
    assertEquals(listOf("-> false"), run("IxvoroJVerification.checkVerifyEnable []"))
  }

  @Test
  fun getTokenAnswersWithALoginToken() {
    val token = result("IxvoroJVerification.initSDK [false]", "IxvoroJVerification.getToken [5000]")
    assertEquals(2000, token.getInt("code"))
    assertTrue(token.getString("loginToken").isNotEmpty())
  }

  @Test
  fun loginAuthStylesThePageAndResolvesOnceWithTheToken() {
    val page = openAuthPage()
    val module = host.modules["IxvoroJVerification"] as JVerificationModule
    module.injectBottomBar(page) {}
    val content = page.findViewById<ViewGroup>(android.R.id.content)!!
    assertEquals(Color.TRANSPARENT, ((content.getChildAt(0).background) as ColorDrawable).color)
    assertEquals(1, texts(content).count { it.text.contains("使用其他手机号登录") })
    assertTrue(texts(content).filter { it.text.contains("登录即同意") }.all { it.visibility == View.GONE })
    assertTrue(texts(content).any { it.isShown && it.text.contains("《中国移动认证服务协议》") })
    // The first login tap prints nothing. Only after the first shown ImageView is tapped does the
    // same tap give the single login answer.
    assertEquals(emptyList<String>(), run("tap 本机号码一键登录"))
    val out = run("tap ImageView", "tap 本机号码一键登录")
    val login = JSONObject(out.single().removePrefix("-> "))
    assertEquals(6000, login.getInt("code"))
    assertEquals("CM", login.getString("operatorType"))
    // The token is returned both as content and as loginToken.
    assertEquals(login.getString("content"), login.getString("loginToken"))
    assertTrue(page.isFinishing)
  }

  @Test
  fun switchToCodeResolves6002AndClosesThePage() {
    val page = openAuthPage()
    assertEquals(listOf("-> {\"code\":6002,\"content\":\"用户选择其他手机号登录\",\"action\":\"switchToCode\"}"),
      run("tap 使用其他手机号登录"))
    assertTrue(page.isFinishing)
  }

  @Test
  fun dismissLoginAuthClosesThePage() {
    val page = openAuthPage()
    run("IxvoroJVerification.dismissLoginAuth []")
    assertTrue(page.isFinishing)
  }

  @Test
  fun theOperatorAgreementFollowsTheSim() {
    sim.setSimOperator("46001")
    assertNotNull(texts(openAuthPage().window.decorView).firstOrNull { it.text.contains("《中国联通认证服务协议》") })
  }

  @Test
  fun withoutContextOrActivityTheCodeIsMinus1OrMinus2() {
    host.reactContext.onHostResume(null)
    // Having no foreground activity gives code -2.
    assertEquals(-2, result("IxvoroJVerification.loginAuth []").getInt("code"))
    var answer: Any? = null
    // A module whose AppContext has no ReactContext, called directly rather than through the host,
    // answers initSDK with code -1.
    val bare = JVerificationModule().apply { appContext = AppContext(null) }
    bare.definition().call("initSDK", listOf(false), object : Promise {
      override fun resolve(value: Any?) { answer = value }
      override fun reject(code: String, message: String?, cause: Throwable?) {}
    })
    assertEquals(-1, (answer as Map<*, *>)["code"])
  }
}
