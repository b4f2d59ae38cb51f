/*
 * Exposes QQ login and sharing to JavaScript as the "QQ" module and reports every login or share
 * outcome through the "QQ_Resp" event rather than through the returned promises. On create it
 * reads the app id from manifest meta-data and registers an activity listener that forwards
 * activity results to the SDK, which then calls resultListener. The Tencent instance is built
 * lazily by ensureApi and cached in api. login and shareTo set the shared isLogin flag before
 * calling the SDK, and resultListener reads it to label each response. Plain-text shares skip the
 * SDK and launch the QQ or Qzone app with a send intent, while image shares first turn content or
 * file URIs into filesystem paths.
 */
package cn.velrezo.modules.qq

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class QQExpoModule : Module() {
  companion object {
    private const val TAG = "AcmeQQ"
    private const val INVOKE_FAILED = "QQ API invoke returns failed."

    /**
     * These are the errCode values sent in QQ_Resp; a login result that cannot be parsed uses -6,
     * which is outside this set.
     */
    private const val RESULT_SUCCESS = 0   // 分享、登录成功
    private const val RESULT_FAILED = 1    // 分享、登录失败
    private const val RESULT_CANCEL = 2    // 分享、登录取消
  }

  /**
   * Filled by ensureApi and cleared in OnDestroy; it stays null while creation fails, and each
   * later ensureApi call tries again.
   */
  private var api: Tencent? = null
  /**
   * Set to true by login and false by shareTo, so it holds whichever of the two started last;
   * resultListener uses it to choose between QQAuthorizeResponse and QQShareResponse.
   */
  private var isLogin: Boolean = false
  /**
   * Read once in OnCreate; it is null when there is no React context or no QQ_APPID meta-data, and
   * then ensureApi returns null.
   */
  private var appId: String? = null

  /**
   * Returns the context only when it is a ReactContext, because adding activity listeners and
   * reading currentActivity need that type.
   */
  private fun getReactContext(): ReactContext? {
    val ctx = appContext.reactContext
    return if (ctx is ReactContext) ctx else null
  }

  /**
   * Null when there is no React context or no current activity; login and the install checks still
   * pass it on, while shareTo emits a failure instead.
   */
  private fun getCurrentActivitySafe(): Activity? {
    return getReactContext()?.currentActivity
  }

  /**
   * Registered in OnCreate and removed in OnDestroy; without it the SDK's result activity would
   * never reach resultListener.
   */
  private val activityListener =
    object : ActivityEventListener {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
      ) {
        // SDK 会把结果回调到 resultListener；这里只转发即可
        Tencent.onActivityResultData(requestCode, resultCode, data, resultListener)
      }

      override fun onNewIntent(intent: Intent) {
        // no-op
      }
    }

  private val resultListener =
    object : IUiListener {
      override fun onComplete(result: Any?) {
        val resp = mutableMapOf<String, Any?>()
        if (isLogin) {
          resp["type"] = "QQAuthorizeResponse"
          try {
            // A result that is not a JSONObject becomes an empty object, so the getString below
            // throws and the response carries errCode -6 with the exception message.
            val json = (result as? JSONObject) ?: JSONObject()
            resp["errCode"] = RESULT_SUCCESS
            resp["openid"] = json.getString("openid")
            resp["access_token"] = json.getString("access_token")
            resp["oauth_consumer_key"] = appId
            // 秒级过期时间戳
            val expiresIn = json.getLong("expires_in")
            // expires_in is a lifetime in seconds and becomes an absolute Unix time in seconds;
            // for example, 3600 at a current time of 1000000 s gives 1003600.
            resp["expires_in"] = (System.currentTimeMillis() / 1000) + expiresIn
          } catch (e: Exception) {
            resp["errCode"] = -6
            resp["errMsg"] = e.localizedMessage
          }
        } else {
          resp["type"] = "QQShareResponse"
          resp["errCode"] = RESULT_SUCCESS
          resp["message"] = "Share successfully."
        }
        emitResp(resp)
      }

      // The SDK error detail is appended to the message with no separator, and nothing is appended
      // when the error or its detail is null.
      override fun onError(uiError: UiError?) {
        val resp =
          mapOf(
            "type" to if (isLogin) "QQAuthorizeResponse" else "QQShareResponse",
            "errCode" to RESULT_FAILED,
            "message" to (if (isLogin) "Login failed." else "Share failed.") + (uiError?.errorDetail ?: ""),
          )
        emitResp(resp)
      }

      override fun onCancel() {
        val resp =
          mapOf(
            "type" to if (isLogin) "QQAuthorizeResponse" else "QQShareResponse",
            "errCode" to RESULT_CANCEL,
            "message" to if (isLogin) "Login canceled." else "Share canceled.",
          )
        emitResp(resp)
      }

      // Warnings are ignored and emit no event.
      @Deprecated("Deprecated in Java")
      override fun onWarning(code: Int) {}
    }

  /**
   * The async functions resolve or reject as soon as the SDK call is started; the actual login or
   * share result arrives later, and only as a QQ_Resp event.
   */
  override fun definition() = ModuleDefinition {
    Name("QQ")
    Events("QQ_Resp")

    OnCreate {
      // 读取 AndroidManifest.xml 的 QQ_APPID
      appId = readAppIdFromManifest()
      // If no ReactContext exists at this point, the listener is never registered and activity
      // results are never forwarded.
      getReactContext()?.addActivityEventListener(activityListener)
    }

    OnDestroy {
      // Dropping the cached instance makes the next ensureApi call build a new one.
      api = null
      getReactContext()?.removeActivityEventListener(activityListener)
    }

    // isQQInstalled
    AsyncFunction("isQQInstalled") { promise: Promise ->
      val tencent = ensureApi()
      // Resolves true only when an SDK instance exists and reports SSO login support for the
      // current activity, which may be null; in every other case the promise is rejected rather
      // than resolved false.
      if (tencent != null && tencent.isSupportSSOLogin(getCurrentActivitySafe())) {
        promise.resolve(true)
      } else {
        promise.reject("NOT_INSTALLED", "QQ not installed", null)
      }
    }

    // isQQSupportApi（检查方式与 isQQInstalled 相同）
    AsyncFunction("isQQSupportApi") { promise: Promise ->
      val tencent = ensureApi()
      if (tencent != null && tencent.isSupportSSOLogin(getCurrentActivitySafe())) {
        promise.resolve(true)
      } else {
        promise.reject("NOT_SUPPORT", "QQ api not supported", null)
      }
    }

    // login
    AsyncFunction("login") { scope: String?, promise: Promise ->
      val tencent = ensureApi()
      if (tencent == null) {
        promise.reject("NO_API", INVOKE_FAILED, null)
        return@AsyncFunction
      }
      // Set before the branch, so the next listener callback is labelled a login response even
      // when this call rejects.
      isLogin = true
      // A login starts only when no session is valid; with a valid session the call rejects with
      // INVOKE_FAILED as both code and message, and no event is sent.
      if (!tencent.isSessionValid) {
        // A null scope falls back to get_simple_userinfo.
        val actualScope = scope ?: "get_simple_userinfo"
        tencent.login(getCurrentActivitySafe(), actualScope, resultListener)
        promise.resolve(null)
      } else {
        promise.reject(INVOKE_FAILED, INVOKE_FAILED, null)
      }
    }

    // shareToQQ
    AsyncFunction("shareToQQ") { data: Map<String, Any?>, promise: Promise ->
      UiThreadUtil.runOnUiThread {
        // Runs on the UI thread because sharing starts activities; the promise resolves once
        // shareTo returns, whatever happened, and the outcome is reported only through QQ_Resp.
        shareTo(data, 0)
        promise.resolve(null)
      }
    }

    // shareToQzone
    AsyncFunction("shareToQzone") { data: Map<String, Any?>, promise: Promise ->
      UiThreadUtil.runOnUiThread {
        shareTo(data, 1)
        promise.resolve(null)
      }
    }
  }

  /** 从 AndroidManifest.xml meta-data 读取 QQ_APPID */
  private fun readAppIdFromManifest(): String? {
    val ctx = getReactContext() ?: return null
    return try {
      val appInfo =
        ctx.packageManager.getApplicationInfo(
          ctx.packageName,
          PackageManager.GET_META_DATA,
        )
      // A purely numeric meta-data value is stored as a number rather than a string, so toString
      // keeps such an id usable.
      appInfo.metaData?.get("QQ_APPID")?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
      Log.e(TAG, "meta-data QQ_APPID not found in AndroidManifest.xml: ${e.message}")
      null
    }
  }

  /** 确保 Tencent 实例可用 */
  private fun ensureApi(): Tencent? {
    // The cached instance is returned first, so the steps below run only until one instance has
    // been created.
    api?.let { return it }
    val ctx = getReactContext() ?: return null
    val id = appId ?: return null
    try {
      // 通过反射调用，方法不存在时忽略
      Tencent::class.java
        .getMethod("setIsPermissionGranted", Boolean::class.java)
        .invoke(null, true)
    } catch (_: Throwable) {}
    var tencent: Tencent? = null
    try {
      // The file-provider authority is the package name plus ".fileprovider"; for example,
      // com.example.app gives com.example.app.fileprovider. If that overload returns null, the
      // two-argument overload is tried.
      val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      tencent = if (info != null) {
        Tencent.createInstance(
          id,
          ctx.applicationContext,
          "${info.packageName}.fileprovider",
        ) ?: Tencent.createInstance(id, ctx.applicationContext)
      } else {
        Tencent.createInstance(id, ctx.applicationContext)
      }
    } catch (e: Exception) {
      // A failed creation is only logged; api stays null, so the next call tries again.
      Log.e(TAG, "Tencent.createInstance failed: ${e.message}")
    }
    api = tencent
    return tencent
  }

  /**
   * - scene: 0=QQ好友, 1=QQ空间
   * - data: type/text/title/description/imageUrl/webpageUrl/flashUrl/appName 等 key
   */
  internal fun shareTo(data: Map<String, Any?>, scene: Int) {
    // Cleared first so that SDK callbacks for this share are labelled as share responses.
    isLogin = false
    val tencent = ensureApi()
    // Without a React context no event is emitted, and the caller still sees a resolved promise.
    val ctx = getReactContext() ?: return
    // A missing or non-string type is treated as news.
    val type = (data["type"] as? String) ?: "news"
    // 处理纯文本
    if (type == "text") {
      try {
        // Scenes other than 0 and 1 return silently and emit no event.
        val component = when (scene) {
          0 -> ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
          1 -> ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity")
          else -> return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, data["text"] as? String)
        // NEW_TASK is needed because the intent is started from the React context rather than from
        // an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.type = "text/plain"
        intent.component = component
        // Success is emitted as soon as the activity starts, since the target app sends nothing
        // back for a text share. If startActivity throws, for example because no matching app is
        // installed, the failure event is sent instead.
        ctx.startActivity(intent)
        emitResp(
          mapOf(
            "type" to "QQShareResponse",
            "errCode" to RESULT_SUCCESS,
            "message" to "Share successfully."
          )
        )
      } catch (e: Exception) {
        Log.e(TAG, "share text failed: ${e.message}")
        emitResp(
          mapOf(
            "type" to "QQShareResponse",
            "errCode" to RESULT_FAILED,
            "message" to "Share failed."
          )
        )
      }
      return
    }
    val activity = getCurrentActivitySafe()
    // Non-text shares need both the SDK instance and a foreground activity; otherwise a failure
    // event is sent and the SDK is never called.
    if (tencent == null || activity == null) {
      emitResp(
        mapOf(
          "type" to "QQShareResponse",
          "errCode" to RESULT_FAILED,
          "message" to INVOKE_FAILED,
        )
      )
      return
    }

    // JS keys are copied to SDK keys, with description becoming summary and webpageUrl becoming
    // targetUrl; values that are absent or not strings are skipped.
    val params = Bundle()
    (data["title"] as? String)?.let { params.putString("title", it) }
    (data["description"] as? String)?.let { params.putString("summary", it) }
    (data["webpageUrl"] as? String)?.let { params.putString("targetUrl", it) }
    (data["imageUrl"] as? String)?.let { params.putString("imageUrl", it) }
    (data["appName"] as? String)?.let { params.putString("appName", it) }

    // req_type picks the share kind: 1 for news, 2 for audio and 5 for image; any other type
    // leaves req_type unset.
    when (type) {
      "news" -> {
        params.putInt("req_type", 1)
        // webpageUrl 已在上面设置
      }
      "audio" -> {
        params.putInt("req_type", 2)
        (data["flashUrl"] as? String)?.let { params.putString("audio_url", it) }
      }
      "image" -> {
        // Local content and file URIs are resolved to a filesystem path and remote URLs pass
        // through unchanged. If resolution yields null, both image keys are set to null, which
        // overwrites the imageUrl copied above.
        var img = data["imageUrl"] as? String
        if (img != null && (img.startsWith("content://") || img.startsWith("file://"))) {
          img = getImageAbsolutePath(activity, Uri.parse(img))
        }
        params.putInt("req_type", 5)
        params.putString("imageLocalUrl", img)
        params.putString("imageUrl", img)
      }
    }

    Log.e("QQShare", params.toString())

    // Both scenes go through shareToQQ and differ only in cflag, 2 for friends and 1 for Qzone;
    // any other scene sends nothing and emits no event.
    when (scene) {
      0 -> { // QQ好友
        params.putInt("cflag", 2)
        tencent.shareToQQ(activity, params, resultListener)
      }
      1 -> { // QQ空间
        params.putInt("cflag", 1)
        tencent.shareToQQ(activity, params, resultListener)
      }
    }
  }

  private fun emitResp(message: Map<String, Any?>) {
    try {
      // Send errors are logged and swallowed, so SDK callbacks and share code never throw from
      // here.
      sendEvent("QQ_Resp", message)
    } catch (e: Exception) {
      Log.w(TAG, "emit QQ_Resp failed: ${e.message}")
    }
  }

  // 处理 Uri
  private fun getImageAbsolutePath(context: Activity, imageUri: Uri?): String? {
    // Maps a URI to a path by its source: document URIs by provider authority, other content URIs
    // through the _data column, and file URIs by their path; anything unmatched returns null.
    if (imageUri == null) return null
    if (DocumentsContract.isDocumentUri(context, imageUri)) {
      // ExternalStorageProvider
      if (isExternalStorageDocument(imageUri)) {
        val docId = DocumentsContract.getDocumentId(imageUri)
        // Document ids have the form type:relative/path; for example, primary:Pictures/a.jpg
        // becomes the external storage directory plus /Pictures/a.jpg. Any volume other than
        // primary falls through to null.
        val split = docId.split(":").toTypedArray()
        val type = split[0]
        if (type.equals("primary", ignoreCase = true)) {
          return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
        }
      } else if (isDownloadsDocument(imageUri)) {
        val id = DocumentsContract.getDocumentId(imageUri)
        // Newer Android prefixes the id: "raw:" carries the path itself, "msf:" a MediaStore file id.
        if (id.startsWith("raw:")) return id.substring(4)
        if (id.startsWith("msf:")) return getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", arrayOf(id.substring(4)))
        // Ids without a known prefix are parsed as a numeric download id, and a non-numeric id
        // throws NumberFormatException.
        val contentUri = ContentUris.withAppendedId(
          Uri.parse("content://downloads/public_downloads"), id.toLong())
        return getDataColumn(context, contentUri, null, null)
      } else if (isMediaDocument(imageUri)) {
        val docId = DocumentsContract.getDocumentId(imageUri)
        // Media ids have the form image:42; the prefix picks the MediaStore collection, the number
        // is matched against _id, and any other prefix returns null.
        val split = docId.split(":").toTypedArray()
        val type = split[0]
        var contentUri: Uri? = null
        when (type) {
          "image" -> {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
          }
          "video" -> {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          }
          "audio" -> {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
          }
        }
        return if (contentUri != null) {
          val selection = "_id=?"
          val selectionArgs = arrayOf(split[1])
          getDataColumn(context, contentUri, selection, selectionArgs)
        } else null
      }
    } else if ("content".equals(imageUri.scheme, ignoreCase = true)) {
      // Return the remote address
      return if (isGooglePhotosUri(imageUri)) imageUri.lastPathSegment else getDataColumn(
        context, imageUri, null, null)
    } else if ("file".equals(imageUri.scheme, ignoreCase = true)) {
      return imageUri.path
    }
    return null
  }

  /**
   * Returns the _data value of the first matching row, or null when the query gives no cursor or
   * no rows. The cursor is closed on every path, and getColumnIndexOrThrow throws if the provider
   * has no _data column.
   */
  private fun getDataColumn(context: Activity, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(column)
    try {
      cursor = context.contentResolver.query(uri, projection, selection, selectionArgs,
        null)
      if (cursor != null && cursor.moveToFirst()) {
        val columnIndex = cursor.getColumnIndexOrThrow(column)
        return cursor.getString(columnIndex)
      }
    } finally {
      cursor?.close()
    }
    return null
  }

  private fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.authority
  }

  private fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.authority
  }

  private fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.authority
  }

  private fun isGooglePhotosUri(uri: Uri): Boolean {
    return "com.google.android.apps.photos.content" == uri.authority
  }
}
