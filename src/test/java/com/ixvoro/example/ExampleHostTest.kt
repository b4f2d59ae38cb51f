/*
 * Checks that the host loads the four configured modules in config order, routes a call to its
 * module and reports an unknown function with a "!! " line.
 */
package com.ixvoro.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExampleHostTest : HostTest() {
  @Test
  fun loadsTheFourModulesAndRoutesCallsToThem() {
    assertEquals(listOf("IxvoroJPush", "QQ", "IxvoroAlipay", "IxvoroJVerification"), host.modules.keys.toList())
    assertEquals(listOf("-> {}"), run("IxvoroJPush.getInitialNotification []"))
    assertTrue(run("IxvoroJPush.nope []").single().startsWith("!! "))
  }
}
