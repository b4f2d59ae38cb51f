/*
 * Exposes Alipay payment to JS as the IxvoroAlipay module. pay needs a current Activity and throws
 * without one, while version returns an empty string instead.
 */
package com.ixvoro.alipay

import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AlipayModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("IxvoroAlipay")

    AsyncFunction("pay") { orderString: String ->
      val activity = appContext.activityProvider?.currentActivity
        ?: throw Exception("当前无可用 Activity，无法调起支付宝")
      val task = PayTask(activity)
      // The second argument asks the SDK to show its loading indicator, and the returned result
      // map resolves the JS promise.
      task.payV2(orderString, true)
    }

    AsyncFunction("version") {
      val activity = appContext.activityProvider?.currentActivity ?: return@AsyncFunction ""
      PayTask(activity).version
    }
  }
}
