/*
 * Bridges the JVerification one-tap login SDK to JavaScript as an Expo module, and restyles the
 * SDK's authorization page once it is open. JS calls enter through definition(): initSDK applies
 * collection limits, installs activity tracking and initializes the SDK, and the other functions
 * forward to JVerificationInterface and resolve their promise with a map built from the SDK
 * callback. loginAuth sets the UI config from buildAuthPageConfig first. When the page reports it
 * is shown, loginAuth waits 600 ms and takes the Activity recorded in lastResumed, makes its
 * window transparent and injects a custom bottom bar. Activity tracking is state shared across
 * calls: one lifecycle callback per module instance, removed again in OnDestroy.
 */
package com.ixvoro.jverification

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyCollectControl
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.RequestCallback
import cn.jiguang.verifysdk.api.VerifyListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 极光认证一键登录桥接原生模块（Android 端）。
 *
 * 功能范围：
 * 1. 初始化 SDK（带采集限制）
 * 2. 预取号
 * 3. 一键登录（授权页，成功时回调 loginToken）
 * 4. 判定当前网络是否支持一键登录
 * 5. 主动关闭授权页
 * 6. 清除预取号缓存
 * 7. 设置调试模式
 *
 * 对应的 JS 签名：
 *   - initSDK(isDebug)       → Promise<{code, content}>
 *   - isSetupClient()        → Promise<boolean>
 *   - preLogin(timeout)      → Promise<PreLoginResult>
 *   - checkVerifyEnable()    → Promise<boolean>
 *   - loginAuth()            → Promise<AuthResult>
 *   - getToken(timeout)      → Promise<AuthResult>
 *   - dismissLoginAuth()     → Promise<void>
 *   - clearPreLoginCache()   → Promise<void>
 *   - setDebug(isDebug)      → void
 */
class JVerificationModule : Module() {

  /** 记录最近 resume 的 Activity，用于在授权页拉起后拿到授权页 Activity。 */
  private var lastResumed: WeakReference<Activity?> = WeakReference(null)
  /**
   * Set on the first call so that initSDK and loginAuth, which both call installActivityTracking,
   * register only one lifecycle callback per module instance.
   */
  private var activityTrackingInstalled = false
  /**
   * Keeps the application and the exact callback object so OnDestroy can unregister this
   * instance's callback and no other.
   */
  private var activityTracking: Pair<Application, Application.ActivityLifecycleCallbacks>? = null

  private fun installActivityTracking(app: Application) {
    if (activityTrackingInstalled) return
    activityTrackingInstalled = true
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) {
        // Every resumed Activity overwrites this reference. The delayed handler in loginAuth reads
        // whichever Activity resumed last when it fires.
        lastResumed = WeakReference(activity)
        // 只对极光授权页 Activity 应用透明化，不影响其他页面
        val name = activity.javaClass.name
        if (name.contains("GenLoginAuthActivity")) {
          // Posting to the decorView runs the change later on the UI queue, after the resume work
          // finishes. loginAuth applies the same transparency again, and repeating it only sets
          // the same values.
          activity.window?.decorView?.post { applyTransparentWindow(activity) }
        }
      }
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    }.also { activityTracking = app to it })
  }

  /**
   * Adding 0.5 before truncation rounds to the nearest pixel, e.g. 14dp at density 2.75 gives 38.5
   * + 0.5 = 39 px.
   */
  private fun dpToPx(activity: Activity, value: Float): Int =
    (value * activity.resources.displayMetrics.density + 0.5f).toInt()

  /**
   * 授权页 UI 配置（不显示 logo、隐藏导航栏、透明状态栏）。
   *
   * 号码栏、副标题、一键登录按钮的纵向位置都以屏幕高度 30% 处为基准偏移；
   * 勾选框与协议文字由 `injectBottomBar()` 在授权页拉起后注入。
   */
  internal fun buildAuthPageConfig(activity: Activity): JVerifyUIConfig {
    val dm = activity.resources.displayMetrics
    // Works in dp because the SDK setters take dp values. For example, 1080x2400 px at density 3
    // gives 360x800 dp.
    val screenWidthDp = dm.widthPixels / dm.density
    val screenHeightDp = dm.heightPixels / dm.density
    // 基准线 = 屏幕高度 * 0.3
    val midY = screenHeightDp * 0.3f
    // 一键登录按钮相对基准线的偏移
    val btnY = 207f
    // With the 360x800 dp example, midY is 240, so the number field sits at 330, the slogan at 380
    // and the button at 447, and the field and button are each 332 dp wide.
    return JVerifyUIConfig.Builder()
      // ───── 背景透明（占位背景图 + 窗口透明） ─────
      .setAuthBGImgPath("ixvoro_auth_transparent")
      .setNavHidden(true)
      .setStatusBarTransparent(true)
      .setStatusBarDarkMode(true)
      .setLogoHidden(true)
      // ───── 号码栏 ─────
      .setNumberColor(Color.BLACK)
      .setNumberSize(28)
      .setNumberTextBold(false)
      .setNumFieldOffsetY((midY + 90f).toInt())
      // 号码栏宽度：左右共留 28dp
      .setNumberFieldWidth((screenWidthDp - 28).toInt())
      .setNumberFieldHeight(40)
      // ───── 副标题 ─────
      .setSloganTextColor(Color.parseColor("#4D000000"))
      .setSloganTextSize(14)
      .setSloganOffsetY((midY + 140f).toInt())
      // ───── 一键登录按钮 ─────
      .setLogBtnText("本机号码一键登录")
      .setLogBtnTextColor(Color.WHITE)
      .setLogBtnTextSize(16)
      .setLogBtnTextBold(false)
      .setLogBtnImgPath("ixvoro_auth_btn")
      .setLogBtnWidth((screenWidthDp - 28).toInt())
      .setLogBtnHeight(56)
      .setLogBtnOffsetY((midY + btnY).toInt())
      .build()
  }

  /**
   * 将授权页 Activity 窗口透明化：窗口铺满、去掉遮罩，
   * 窗口背景、decorView、content 及其第一个子 View 的背景都设为透明。
   */
  internal fun applyTransparentWindow(act: Activity) {
    // Any Throwable is caught and only logged, so a failed restyle never interrupts the login
    // flow.
    try {
      // Writing attributes back goes through Window.setAttributes, which applies the full-screen
      // size, top gravity and zero dim to the live window.
      act.window.apply {
        attributes = attributes.apply {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.MATCH_PARENT
          gravity = Gravity.TOP
          y = 0
          dimAmount = 0f
        }
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        decorView.setBackgroundColor(Color.TRANSPARENT)
      }
      val content = act.findViewById<View>(android.R.id.content)
      content?.setBackgroundColor(Color.TRANSPARENT)
      // content 的第一个子 View 也设透明
      (content as? ViewGroup)?.getChildAt(0)?.setBackgroundColor(Color.TRANSPARENT)
    } catch (t: Throwable) {
      Log.w(TAG, "transparent auth window failed: ${t.message}")
    }
  }

  /**
   * 底部栏注入：隐藏极光原有的勾选框和协议文字，
   * 在授权页根 RelativeLayout 底部加入自定义的一栏（tag="ixvoro_auth_bar"）。
   *
   * 结构：
   * ```
   * <底部 bar（LinearLayout VERTICAL, ALIGN_PARENT_BOTTOM,
   *           左右边距 14dp, 底边距 28dp）>
   *   ├ 行 B（TextView, 居中）"使用其他手机号登录"，点击回调 onSwitchToCode
   *   └ 行 A（LinearLayout HORIZONTAL, 顶部水平居中）
   *       ├ 勾选图标（ImageView，点击切换原 CheckBox 的勾选状态）
   *       └ 协议文本（已阅读并同意《用户协议》 《隐私协议》 <运营商>认证服务协议）
   * ```
   *
   * 已注入过（找到 tag）时不再重复注入。
   */
  internal fun injectBottomBar(act: Activity, onSwitchToCode: () -> Unit) {
    try {
      // Returns silently when the page's first content child is not a RelativeLayout, because the
      // bar's layout params need that parent.
      val content = act.findViewById<View>(android.R.id.content) as? ViewGroup ?: return
      val root = content.getChildAt(0) as? RelativeLayout ?: return
      // The tag lookup stops a second bar from being added if the page-shown event fires again for
      // the same page.
      if (root.findViewWithTag<View>(TAG_BAR) != null) return

      // ── 找出极光自带的勾选框和协议 TextView ──
      var checkBox: CheckBox? = null
      val agreementTextViews = mutableListOf<TextView>()

      // CheckBox is tested before TextView because CheckBox is itself a TextView subclass and
      // would otherwise fall into the agreement-text branch. Only the first CheckBox found is
      // kept.
      fun find(v: View) {
        when (v) {
          is CheckBox -> if (checkBox == null) checkBox = v
          is TextView -> when {
            (v.text?.toString() ?: "").contains("登录即同意") ||
              (v.text?.toString() ?: "").contains("认证服务条款") -> agreementTextViews.add(v)
            // 其它 TextView 不在此处理
          }
          is ViewGroup -> for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
      }
      // Searches from content rather than root, so views anywhere on the page are found.
      find(content)

      // 隐藏原有的"登录即同意" / "认证服务条款"文字
      agreementTextViews.forEach { it.visibility = View.GONE }

      // ── 新建底部栏 UI ──
      val space14 = dpToPx(act, 14f)
      // Anchors the bar to the root's bottom edge with 14dp side margins and a 28dp bottom margin.
      val barLp = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply {
        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        leftMargin = space14
        rightMargin = space14
        bottomMargin = dpToPx(act, 28f)
      }

      val barContent = LinearLayout(act).apply {
        tag = TAG_BAR
        orientation = LinearLayout.VERTICAL
      }
      // 行 A：勾选图标 + 协议文字
      val rowContent = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      }

      // 勾选 / 未勾选两种图标的资源 ID（不存在时为 0）
      val rawCheckedResId = act.resources.getIdentifier(
        "ixvoro_check_on", "drawable", act.packageName,
      )
      // getIdentifier returns 0 when a drawable of that name does not exist, and every use below
      // skips setting an image for 0.
      val rawUncheckedResId = act.resources.getIdentifier(
        "ixvoro_check_off", "drawable", act.packageName,
      )
      // 原勾选框从布局中移除并隐藏，由下面的 ImageView 代为展示和切换状态
      checkBox?.let { cb ->
        (cb.parent as? ViewGroup)?.removeView(cb)
        cb.visibility = View.GONE
      }
      val checkIconView = ImageView(act).apply {
        val iconSize = dpToPx(act, 18f)
        layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
          rightMargin = dpToPx(act, 6f) // 与文字之间留出 6dp 间距
          topMargin = dpToPx(act, 3f) // 往下微调一点点
        }
        // The icon always starts in the unchecked image, whatever state the CheckBox had.
        if (rawUncheckedResId != 0) setImageResource(rawUncheckedResId)
      }
      // Flips the hidden CheckBox and then shows the image for its new state. When no CheckBox was
      // found, the click does nothing.
      checkIconView.setOnClickListener {
        val cb = checkBox ?: return@setOnClickListener
        cb.isChecked = !cb.isChecked
        val icon = if (cb.isChecked) rawCheckedResId else rawUncheckedResId
        if (icon != 0) checkIconView.setImageResource(icon)
      }
      rowContent.addView(checkIconView)
      // 协议文字（用户协议/隐私协议/<运营商>认证服务协议），带可点击链接
      val privacyView = TextView(act).apply {
        text = buildPrivacySpannable(act)
        textSize = 11f
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#4D000000"))
        // Without LinkMovementMethod, the ClickableSpans from buildPrivacySpannable would draw but
        // never receive clicks.
        movementMethod = LinkMovementMethod.getInstance()
      }
      rowContent.addView(privacyView, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      ))
      // 行 B：使用其他手机号登录
      val otherNumberView = TextView(act).apply {
        text = "使用其他手机号登录"
        textSize = 14f
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        setPadding(
          0, dpToPx(act, 18f),
          0, dpToPx(act, 10f),
        )
        // The callback is supplied by loginAuth, which closes the page and resolves the promise.
        setOnClickListener { onSwitchToCode() }
      }
      // 第一行是"使用其他手机号登录"，第二行是"勾选+协议"
      barContent.addView(otherNumberView, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      ))
      // Added second, so the vertical bar shows the switch-number text above the checkbox and
      // agreement row.
      barContent.addView(rowContent, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      ))

      // Added last, so the bar is drawn above the root's existing children.
      root.addView(barContent, barLp)
    } catch (t: Throwable) {
      Log.w(TAG, "bottom bar inject failed: ${t.message}")
    }
  }

  /**
   * 构造"已阅读并同意 <用户协议> <隐私协议> <运营商协议>"富文本。
   * 三个链接点击跳系统浏览器打开对应 H5 页面。
   */
  private fun buildPrivacySpannable(act: Activity): CharSequence {
    // The result reads: prefix, user agreement, full-width space, privacy agreement, line break,
    // then the operator agreement on its own line.
    val sb = SpannableStringBuilder("已阅读并同意")
    addLink(sb, act, "《用户协议》", "https://www.app-vendor.example/agreement")
    sb.append("　")
    addLink(sb, act, "《隐私协议》", "https://www.app-vendor.example/privacy")
    sb.append("\n") // 换行：运营商协议单独一行
    // 第三个链接按当前运营商动态选择
    val op = try { JVerificationInterface.operatorType(act.applicationContext)?.uppercase() } catch (_: Throwable) { "" }
    // Matching uses the uppercased type, so "cm" and "CM" choose the same entry.
    val (opName, opUrl) = when (op) {
      "CM" -> "中国移动" to "https://wap.cmpassport.com/resources/html/contract.html"
      "CU" -> "中国联通" to "https://msv6.wosms.cn/html/oauth/protocol2.html"
      "CT" -> "中国电信" to "https://e.189.cn/sdk/agreement/detail.do?hidetop=true"
      "CMHK" -> "中国移动香港" to "https://www.jiguang.cn/license/privacy"
      else -> "运营商" to "https://www.jiguang.cn/license/privacy"
    }
    addLink(sb, act, "《${opName}认证服务协议》", opUrl)
    return sb
  }

  private fun addLink(sb: SpannableStringBuilder, act: Activity, text: String, url: String) {
    // The span covers exactly the text just appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
    // later from joining the link.
    val start = sb.length
    sb.append(text)
    sb.setSpan(object : ClickableSpan() {
      override fun onClick(widget: View) {
        try {
          act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (t: Throwable) {
          Log.w(TAG, "open agreement failed: ${t.message}")
        }
      }
      // Replaces the default link look, so links draw black and without underline.
      override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.BLACK
        ds.isUnderlineText = false
      }
    }, start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
  }

  override fun definition() = ModuleDefinition {
    Name("IxvoroJVerification")

    OnDestroy {
      // A recreated module registers its own tracking, so this one's is removed.
      activityTracking?.let { (app, callbacks) -> app.unregisterActivityLifecycleCallbacks(callbacks) }
    }

    /**
     * 1. 初始化极光 SDK
     * isDebug 透传给 SDK 的调试模式。
     */
    AsyncFunction("initSDK") { isDebug: Boolean, promise: Promise ->
      val ctx = appContext.reactContext?.applicationContext
      // Failure is reported by resolving with code -1 rather than rejecting, so JS always receives
      // a {code, content} map.
      if (ctx == null) {
        promise.resolve(mapOf("code" to -1, "content" to "ReactContext 不可用"))
        return@AsyncFunction
      }
      // 关闭 IMEI/MAC/IMSI/基站信息采集
      applyCollectionLimits(ctx)
      (ctx as? Application)?.let { installActivityTracking(it) }
      // Debug mode, the collection limits and setAuth are all set before init runs.
      JVerificationInterface.setDebugMode(isDebug)
      // 在 init 之前开启授权
      try { JVerificationInterface.setAuth(ctx, true) } catch (t: Throwable) { Log.w(TAG, "setAuth(true) failed: ${t.message}") }
      // The promise is resolved only inside the SDK callback, so JS waits for init to finish.
      JVerificationInterface.init(ctx, object : RequestCallback<String> {
        override fun onResult(code: Int, content: String?) {
          promise.resolve(mapOf("code" to code, "content" to (content ?: "")))
        }
      })
    }

    /**
     * 2. 判断 SDK 是否就绪
     */
    AsyncFunction("isSetupClient") {
      // Returns the SDK's own init flag, so it reflects initSDK's outcome, not whether this module
      // was called.
      JVerificationInterface.isInitSuccess()
    }

    /**
     * 3. 预取号：返回 {code, content, ...extra 中的非空字符串字段}
     */
    AsyncFunction("preLogin") { timeout: Double, promise: Promise ->
      val ctx = appContext.reactContext?.applicationContext
      if (ctx == null) {
        promise.resolve(mapOf("code" to -1, "content" to "ReactContext 不可用"))
        return@AsyncFunction
      }
      // The JS number is truncated, e.g. 5000.9 becomes 5000.
      JVerificationInterface.preLogin(ctx, timeout.toInt(), object : PreLoginListener {
        override fun onResult(code: Int, content: String?, extra: JSONObject?) {
          val payload = mutableMapOf<String, Any?>(
            "code" to code,
            "content" to (content ?: ""),
          )
          // Only non-empty String values from extra are copied as top-level keys; numbers, nested
          // objects and empty strings are dropped.
          extra?.let {
            val keys = it.keys()
            if (keys != null) {
              while (keys.hasNext()) {
                val k = keys.next()
                val v = it.opt(k)
                if (v is String && v.isNotEmpty()) payload[k] = v
              }
            }
          }
          promise.resolve(payload)
        }
      })
    }

    /**
     * 4. 判定当前网络是否支持一键登录
     */
    AsyncFunction("checkVerifyEnable") {
      // Without a context this reports false instead of failing.
      val ctx = appContext.reactContext?.applicationContext ?: return@AsyncFunction false
      JVerificationInterface.checkVerifyEnable(ctx)
    }

    /**
     * 5. 一键登录授权页
     * 返回：
     * - { code, content, operatorType?, loginToken? }：SDK 回调结果，code 为 6000 时附带 loginToken
     * - { code: 6002, content: "用户选择其他手机号登录", action: "switchToCode" }：用户点击"使用其他手机号登录"
     * - { code: -2, ... }：拿不到当前 Activity
     * 同一次调用只 resolve 一次。
     */
    AsyncFunction("loginAuth") { promise: Promise ->
      val act = appContext.currentActivity
      if (act == null) {
        promise.resolve(mapOf("code" to -2, "content" to "无法获取当前 Activity"))
        return@AsyncFunction
      }
      (appContext.reactContext?.applicationContext as? Application)?.let { installActivityTracking(it) }
      // Shared by the SDK callback and the switch-number click. Whichever claims it first resolves
      // the promise, and the other returns without resolving.
      val resolved = AtomicBoolean(false)
      // Setting the UI config and opening the page both run on the main thread of the calling
      // Activity.
      act.runOnUiThread {
        try { JVerificationInterface.setCustomUIWithConfig(buildAuthPageConfig(act)) } catch (t: Throwable) { Log.w(TAG, "setCustomUIWithConfig failed: ${t.message}") }
      JVerificationInterface.loginAuth(act, true, object : VerifyListener {
            override fun onResult(code: Int, content: String?, operator: String?, extra: JSONObject?) {
              if (!resolved.compareAndSet(false, true)) return
              val payload = mutableMapOf<String, Any?>(
                "code" to code,
                "content" to (content ?: ""),
              )
              if (!operator.isNullOrEmpty()) payload["operatorType"] = operator
              // On 6000 the token is the content string itself, so content and loginToken hold the
              // same value.
              if (code == 6000) payload["loginToken"] = content
              promise.resolve(payload)
            }
          }, object : AuthPageEventListener() {
            override fun onEvent(cmd: Int, msg: String?) {
              // cmd=2：授权页已拉起；延迟 600ms 后对最近 resume 的 Activity 透明化并注入底部栏
              if (cmd == 2) {
                // Runs on the main looper because it touches views. The 600 ms delay gives the
                // page time to resume so lastResumed points at it.
                Handler(Looper.getMainLooper()).postDelayed({
                  val live = lastResumed.get() ?: return@postDelayed
                  applyTransparentWindow(live)
                  injectBottomBar(live) {
                    // 点击"使用其他手机号登录" -> 关闭授权页 + resolve code=6002
                    if (resolved.compareAndSet(false, true)) {
                      // Finishing the page is done only by the click that won the flag, so a page
                      // closed by the SDK result is not finished again.
                      live.finish()
                      promise.resolve(mapOf(
                        "code" to 6002,
                        "content" to "用户选择其他手机号登录",
                        "action" to "switchToCode",
                      ))
                    }
                  }
                }, 600)
              }
            }
          })
      }
    }

    /**
     * 6. 静默取号（不弹授权页），code 为 2000 时附带 loginToken
     */
    AsyncFunction("getToken") { timeout: Double, promise: Promise ->
      val ctx = appContext.reactContext?.applicationContext
      if (ctx == null) {
        promise.resolve(mapOf("code" to -1, "content" to "ReactContext 不可用"))
        return@AsyncFunction
      }
      // Unlike loginAuth, this has no once-only guard and resolves on every callback.
      JVerificationInterface.getToken(ctx, timeout.toInt(), object : VerifyListener {
        override fun onResult(code: Int, content: String?, operator: String?, extra: JSONObject?) {
          val payload = mutableMapOf<String, Any?>(
            "code" to code,
            "content" to (content ?: ""),
          )
          if (!operator.isNullOrEmpty()) payload["operatorType"] = operator
          // Here the token code is 2000 rather than 6000, and the token is again taken from
          // content.
          if (code == 2000) payload["loginToken"] = content
          promise.resolve(payload)
        }
      })
    }

    /**
     * 7. 主动关闭授权页
     */
    AsyncFunction("dismissLoginAuth") {
      JVerificationInterface.dismissLoginAuthActivity()
    }

    /**
     * 8. 清除预取号缓存
     */
    AsyncFunction("clearPreLoginCache") {
      JVerificationInterface.clearPreLoginCache()
    }

    /**
     * 9. 调试模式开关
     */
    Function("setDebug") { isDebug: Boolean ->
      JVerificationInterface.setDebugMode(isDebug)
    }
  }

  /**
   * 限制 SDK 采集：关闭 IMEI / MAC / IMSI / 基站信息采集。
   */
  private fun applyCollectionLimits(ctx: Context) {
    try {
      // Each flag set to false turns off one collection category before the builder produces the
      // control object.
      val collectControl = JVerifyCollectControl.Builder()
        .imei(false)
        .mac(false)
        .imsi(false)
        .cell(false)
        .build()
      JVerificationInterface.setCollectControl(ctx, collectControl)
    } catch (t: Throwable) {
      Log.w(TAG, "setCollectControl failed: ${t.message}")
    }
  }

  companion object {
    private const val TAG = "IxvoroJVerification"
    /**
     * The bottom bar is tagged with this value and later found by it, which is what the
     * duplicate-injection check relies on.
     */
    private const val TAG_BAR = "ixvoro_auth_bar"
  }
}
