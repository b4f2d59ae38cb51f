// Stand-in for the Alipay SDK's PayTask, a billing service: it never pays. A well-formed order is
// answered as cancelled by the user; an empty or malformed one gets the parameter-error status.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
  val version: String
    get() = "15.8.17"

  /**
   * Shows no payment page and ignores isShowPayLoading, unlike Alipay's payV2.
   */
  fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
    val wellFormed = orderInfo.isNotBlank() && orderInfo.split("&").all { it.indexOf('=') > 0 }
    return if (wellFormed) {
      mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
    } else {
      mapOf("resultStatus" to "4001", "result" to "", "memo" to "订单参数错误")
    }
  }
}
