// The example host: does for the four modules what React Native and Expo do on a phone, under
// Robolectric, and takes calls on standard input (see the README).
package com.ixvoro.example

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.jiguang.rnbridge.PrivacyConsentGate
import cn.jpush.server.PushServer
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.io.PrintStream
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Runs only HostSession.run through JUnitCore, so the whole host lives inside one Robolectric
 * sandbox. Each failure's stack trace goes to stderr, and the exit status is 0 only when that
 * single run succeeded.
 */
fun main() {
  val result = JUnitCore().run(Request.method(HostSession::class.java, "run"))
  result.failures.forEach { System.err.println(it.trace) }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** The start runs inside Robolectric's Android, as a one-off JUnit run. */
@RunWith(RobolectricTestRunner::class)
class HostSession {
  @Test
  fun run() {
    // Robolectric's Log output goes to stderr, which leaves stdout for the host's answer and event
    // lines.
    ShadowLog.stream = System.err
    val host = ExampleHost(System.out)
    // Each line is handled to the end, including the looper settling, before the next line is
    // read. The run ends when stdin closes.
    System.`in`.bufferedReader().forEachLine { host.handle(it) }
  }
}

/** The app's foreground Activity: hands activity results to the ReactContext, as ReactActivity does. */
class HostActivity : Activity() {
  /**
   * Set by ExampleHost right after setup. While it is null, results reach only the base Activity.
   */
  var reactContext: ReactContext? = null

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Forwards the result to the ReactContext, so a module waiting on startActivityForResult gets
    // its answer.
    reactContext?.onActivityResult(this, requestCode, resultCode, data)
  }
}

class ExampleHost(private val out: PrintStream, config: File = File("expo-module.config.json")) {
  /**
   * An activity started for a result, with the activity that was in front when it started, its
   * intent and its request code. settle uses these to send the result back to caller when the
   * activity finishes.
   */
  private class Screen(val controller: ActivityController<out Activity>, val caller: Activity, val intent: Intent, val requestCode: Int)

  val app = RuntimeEnvironment.getApplication()
  val reactContext = ReactContext(app)
  val activity: HostActivity
  /**
   * linkedMapOf keeps the config order, which ExampleHostTest checks. A second module with the
   * same name replaces the first but keeps the first one's position.
   */
  val modules = linkedMapOf<String, Module>()
  private val definitions = mutableMapOf<String, ModuleDefinitionData>()
  /**
   * A stack of started activities, newest last. frontActivity and settle read it.
   */
  private val screens = mutableListOf<Screen>()

  init {
    // Applied before any module is built, so modules see the saved consent from their first line.
    PrivacyConsentGate.applyAtStartup(app)
    // The phone: the QQ app is installed and a China Mobile SIM is in.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
      setSimOperator("46000")
      setLine1Number("13812345678")
    }
    // setup() takes the activity through create, start and resume, so it begins as the resumed
    // foreground activity.
    activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    activity.reactContext = reactContext
    // Makes the host activity the ReactContext's current activity. Tests pass null here to act out
    // having no foreground activity.
    reactContext.onHostResume(activity)
    // Only "emit" calls are printed, as "event <name> <payload JSON>". Any other JS method is
    // dropped without a trace.
    reactContext.jsCallHandler = { method, args ->
      if (method == "emit") out.println("event ${args[0]} ${json(args.getOrNull(1))}")
    }
    // A missing config file or missing "android"/"modules" keys throws here, so the host cannot be
    // constructed.
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      // Each listed class needs a no-argument constructor and must be a Module; anything else
      // throws and stops the host from starting.
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      // appContext is assigned before definition() is built and before onCreate runs.
      module.appContext = AppContext(reactContext)
      val definition = module.definition()
      modules[definition.name] = module
      definitions[definition.name] = definition
      definition.onCreate?.invoke()
    }
  }

  /** One line of input: a call, `push <JSON>`, `open` or `tap X`; then the main looper and started activities run. */
  fun handle(line: String) {
    val text = line.trim()
    // Blank lines and # lines return before settle, so they let no pending callbacks run.
    if (text.isEmpty() || text.startsWith("#")) return
    // Any exception, such as bad JSON, an unknown module or no notification to open, becomes a
    // single "!! ERR_HOST <message>" line. settle still runs afterwards.
    try {
      when {
        text.startsWith("push ") -> out.println("-> ${PushServer.send(JSONObject(text.removePrefix("push ")))}")
        text == "open" -> openNewestNotification()
        text.startsWith("tap ") -> tap(text.removePrefix("tap ").trim())
        else -> call(text)
      }
    } catch (e: Exception) {
      out.println("!! ERR_HOST ${e.message}")
    }
    // Callbacks posted to the main looper by this line print here, before the next input line.
    settle()
  }

  private fun call(text: String) {
    // For example, "QQ.login [null]" gives module QQ, function login and args "[null]". Blank args
    // become "[]". The args must form a JSON array, which plain turns into Kotlin lists, maps and
    // nulls.
    val (module, function, args) = Regex("""(\w+)\.(\w+)\s*(.*)""").matchEntire(text)?.destructured
      ?: throw IllegalArgumentException("expected Module.function [args]: $text")
    val definition = definitions[module] ?: throw IllegalArgumentException("no module $module")
    // An answer that comes later, from the looper, still prints through this promise during
    // settle.
    definition.call(function, plain(JSONArray(args.ifBlank { "[]" })) as List<Any?>, object : Promise {
      override fun resolve(value: Any?) = out.println("-> ${json(value)}")
      override fun reject(code: String, message: String?, cause: Throwable?) = out.println("!! $code $message")
    })
  }

  /** The phone user taps the newest notification. */
  private fun openNewestNotification() {
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // The newest notification is the one with the largest `when` time. On a tie, maxByOrNull keeps
    // the first one found.
    val newest = nm.activeNotifications.maxByOrNull { it.notification.`when` }
      ?: throw IllegalStateException("no notification shown")
    newest.notification.contentIntent.send()
    // Cancelling it lets a second "open" take the next newest notification, or fail when none is
    // left.
    nm.cancel(newest.tag, newest.id)
  }

  /** The phone user taps the first shown view whose text contains [target], else whose class is named [target]. */
  private fun tap(target: String) {
    val shown = mutableListOf<View>()
    // A pre-order depth-first walk. A view that is not shown is skipped together with its whole
    // subtree.
    fun collect(v: View) {
      if (!v.isShown) return
      shown += v
      if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(frontActivity().window.decorView)
    // A text match anywhere in the tree beats a class-name match. "tap ImageView" therefore picks
    // a TextView whose text contains "ImageView" if there is one.
    val view = shown.firstOrNull { (it as? TextView)?.text?.contains(target) == true }
      ?: shown.firstOrNull { it.javaClass.simpleName == target }
      ?: throw IllegalArgumentException("nothing to tap: $target")
    view.performClick()
  }

  /**
   * The newest screen whose activity is not finishing; otherwise the host activity.
   */
  fun frontActivity(): Activity = screens.lastOrNull { !it.controller.get().isFinishing }?.controller?.get() ?: activity

  /** Lets the main looper run, runs activities that were started and hands their results back, as Android does. */
  private fun settle() {
    // At most 10 rounds. Each round advances the main looper by 1 s of virtual time, so posts
    // delayed by up to about 10 s run. The loop stops at the first round that changes nothing.
    repeat(10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      var changed = false
      // Takes at most one started activity per round from the host activity's shadow.
      val started = shadowOf(activity).nextStartedActivityForResult
      if (started != null) {
        changed = true
        val caller = frontActivity()
        // An intent without a component, or with an unknown class, gives null and is only logged.
        val cls = runCatching { Class.forName(started.intent.component?.className ?: "") }.getOrNull()
        if (cls != null && Activity::class.java.isAssignableFrom(cls)) {
          @Suppress("UNCHECKED_CAST")
          val controller = Robolectric.buildActivity(cls as Class<Activity>, started.intent).setup()
          screens += Screen(controller, caller, started.intent, started.requestCode)
        } else {
          System.err.println("host: no activity on this phone for ${started.intent}")
        }
      }
      // filter builds a new list, so removing from screens inside the loop does not disturb the
      // iteration.
      for (screen in screens.filter { it.controller.get().isFinishing }) {
        changed = true
        screens -= screen
        val finished = shadowOf(screen.controller.get())
        // A negative request code gets no result. Otherwise receiveResult calls the caller's
        // onActivityResult, which HostActivity passes on to the ReactContext.
        if (screen.requestCode >= 0) shadowOf(screen.caller).receiveResult(screen.intent, finished.resultCode, finished.resultIntent)
        screen.controller.pause().stop().destroy()
      }
      if (!changed) return
    }
  }

  companion object {
    /**
     * A String is quoted, for example abc becomes "abc" with the quotes. Maps and lists are
     * wrapped to JSONObject and JSONArray, and their toString gives the JSON text.
     */
    fun json(value: Any?): String = when (val w = JSONObject.wrap(value)) {
      is String -> JSONObject.quote(w)
      else -> w.toString()
    }

    /**
     * Converts recursively. associateWith keeps the order in which keys() returns the keys.
     */
    private fun plain(value: Any?): Any? = when (value) {
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }
  }
}
