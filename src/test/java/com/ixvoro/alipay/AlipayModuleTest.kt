/*
 * Tests the IxvoroAlipay module through the example host. pay resolves with a
 * resultStatus/result/memo map and version with a dotted number. With no foreground activity, pay
 * rejects and version resolves to an empty string.
 */
package com.ixvoro.alipay

import com.ixvoro.example.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlipayModuleTest : HostTest() {
  @Test
  fun payAnswersWithTheSdkResultMap() {
    val out = run("IxvoroAlipay.pay [\"app_id=2021000000000000&biz_content=%7B%7D\"]").single()
    assertTrue(out, out.matches(Regex("""-> \{"resultStatus":"\d+","result":".*","memo":".*"}""")))
  }

  @Test
  fun versionIsTheSdkVersion() {
    assertTrue(run("IxvoroAlipay.version []").single().matches(Regex("""-> "\d+(\.\d+)+"""")))
  }

  @Test
  fun withoutAnActivityPayRejectsAndVersionIsEmpty() {
    host.reactContext.onHostResume(null)
    assertEquals(listOf("!! ERR_UNEXPECTED 当前无可用 Activity，无法调起支付宝", "-> \"\""),
      run("IxvoroAlipay.pay [\"app_id=1\"]", "IxvoroAlipay.version []"))
  }
}
