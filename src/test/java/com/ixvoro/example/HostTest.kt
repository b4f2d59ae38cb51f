package com.ixvoro.example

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
    host = ExampleHost(PrintStream(printed, true, "UTF-8"))
  }

  fun run(vararg lines: String): List<String> {
    printed.reset()
    lines.forEach(host::handle)
    return printed.toString("UTF-8").lines().filter { it.isNotEmpty() }
  }
}
