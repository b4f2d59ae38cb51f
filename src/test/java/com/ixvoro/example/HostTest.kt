/*
 * Gives every test a fresh ExampleHost that prints into a UTF-8 in-memory buffer. run feeds lines
 * to it and returns the non-empty lines printed since the last run, then clears the buffer.
 */
package com.ixvoro.example

import cn.jiguang.rnbridge.JPushModule
import cn.jiguang.rnbridge.PushMessageReceiver
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the example host and hands back what it prints, line by line. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  private val printed = ByteArrayOutputStream()
  lateinit var host: ExampleHost

  @Before
  fun startHost() {
    // A new app process: nothing left in the modules' statics from an earlier test.
    JPushModule.reactContextRef = null
    PushMessageReceiver.pendingNotification = null
    host = ExampleHost(PrintStream(printed, true, "UTF-8"))
  }

  /** Feeds [lines] to the host; returns all it printed since the last run. */
  fun run(vararg lines: String): List<String> {
    lines.forEach(host::handle)
    // Empty lines are dropped. run() with no lines only collects what was printed outside handle,
    // for example by a direct callback.
    return printed.toString("UTF-8").lines().filter { it.isNotEmpty() }.also { printed.reset() }
  }
}
