/*
 * Tests the QQ module through the example host, whose shadowed phone has the QQ package installed.
 * It covers availability checks, login answers and share requests. Login and share answers arrive
 * as QQ_Resp events, which resp parses. Some tests hand a crafted result straight to the host
 * activity's onActivityResult. Others read the params bundle of the activity intent the module
 * started, to check how share type, scene and image URIs are mapped. MediaProvider answers the
 * path queries made for content and document URIs.
 */
package cn.velrezo.modules.qq

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import com.ixvoro.example.HostTest
import com.tencent.tauth.Tencent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class QQExpoModuleTest : HostTest() {
  /**
   * Strips the event prefix. A line of any other kind fails to parse as JSON.
   */
  private fun resp(line: String) = JSONObject(line.removePrefix("event QQ_Resp "))

  /** The params the module handed to the SDK for one share, as QQ would get them. */
  private fun shareParams(data: Map<String, Any?>, scene: Int): Bundle {
    (host.modules["QQ"] as QQExpoModule).shareTo(data, scene)
    // shareTo is called on the module directly, not through handle, so settle never consumes the
    // started activity and its intent can still be read here.
    return shadowOf(host.activity).nextStartedActivityForResult.intent.getBundleExtra("key_params")!!
  }

  @Test
  fun qqIsInstalledAndSupportedOnlyWithTheQQApp() {
    assertEquals(listOf("-> true", "-> true"), run("QQ.isQQInstalled []", "QQ.isQQSupportApi []"))
    // With the package gone, both calls reject, each with its own code.
    shadowOf(host.app.packageManager).deletePackage("com.tencent.mobileqq")
    assertEquals(listOf("!! NOT_INSTALLED QQ not installed", "!! NOT_SUPPORT QQ api not supported"),
      run("QQ.isQQInstalled []", "QQ.isQQSupportApi []"))
  }

  @Test
  fun loginAnswersWithAnAuthorizeResponse() {
    // The call resolves null at once. The authorize response comes as the following event line.
    val out = run("QQ.login [null]")
    assertEquals("-> null", out[0])
    val resp = resp(out[1])
    assertEquals("QQAuthorizeResponse", resp.getString("type"))
    assertEquals(0, resp.getInt("errCode"))
    assertTrue(resp.getString("openid").isNotEmpty() && resp.getString("access_token").isNotEmpty())
    assertEquals("1101234567", resp.getString("oauth_consumer_key"))
    // expires_in is checked as epoch seconds, more than an hour past now.
    assertTrue(resp.getLong("expires_in") > System.currentTimeMillis() / 1000 + 3600)
  }

  @Test
  fun aLoginAnswerWithoutOpenidIsErrCodeMinus6() {
    run("QQ.login [null]")
    // A reply carrying no openid. run() with no lines feeds nothing and only collects what this
    // direct result printed.
    shadowOf(host.activity).callOnActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK,
      Intent().putExtra("key_response", "{\"access_token\":\"t\",\"expires_in\":60}"))
    assertEquals(-6, resp(run().single()).getInt("errCode"))
  }

  @Test
  fun aCancelledOrFailedLoginIsAnAuthorizeResponse() {
    run("QQ.login [null]")
    shadowOf(host.activity).callOnActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null)
    shadowOf(host.activity).callOnActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK,
      Intent().putExtra("key_error_code", -1).putExtra("key_error_msg", "denied"))
    // A cancel gives errCode 2. A failure gives errCode 1, with the error message appended to
    // "Login failed." with no separator.
    assertEquals(listOf("QQAuthorizeResponse 2 Login canceled.", "QQAuthorizeResponse 1 Login failed.denied"),
      run().map(::resp).map { "${it.getString("type")} ${it.getInt("errCode")} ${it.getString("message")}" })
  }

  @Test
  fun everyShareTypeAnswersWithAShareResponse() {
    val out = run(
      "QQ.shareToQzone [{\"type\":\"text\",\"text\":\"hi\"}]",
      "QQ.shareToQQ [{\"type\":\"news\",\"title\":\"t\",\"webpageUrl\":\"https://a.example/x\"}]",
      "QQ.shareToQQ [{\"type\":\"audio\",\"webpageUrl\":\"https://a.example/x\",\"flashUrl\":\"https://a.example/a.mp3\"}]",
      "QQ.shareToQzone [{\"type\":\"image\",\"imageUrl\":\"file:///sdcard/a.png\"}]",
    ).filter { it.startsWith("event") }.map(::resp)
    assertEquals(4, out.size)
    out.forEach {
      assertEquals("QQShareResponse", it.getString("type"))
      assertEquals(0, it.getInt("errCode"))
    }
  }

  @Test
  fun aShareWithoutForegroundActivityFails() {
    host.reactContext.onHostResume(null)
    // With no foreground activity, the failure event is the first line printed.
    val resp = resp(run("QQ.shareToQQ [{\"type\":\"news\",\"webpageUrl\":\"https://a.example/x\"}]")[0])
    assertEquals(1, resp.getInt("errCode"))
  }

  @Test
  fun reqTypeAndCflagFollowTypeAndScene() {
    shareParams(mapOf("type" to "news", "webpageUrl" to "u"), 0).let {
      assertEquals(1, it.getInt("req_type"))
      assertEquals(2, it.getInt("cflag"))
    }
    shareParams(mapOf("type" to "audio", "flashUrl" to "a"), 1).let {
      assertEquals(2, it.getInt("req_type"))
      assertEquals(1, it.getInt("cflag"))
      assertEquals("a", it.getString("audio_url"))
    }
    shareParams(mapOf("type" to "image", "imageUrl" to "file:///sdcard/a.png"), 0).let {
      assertEquals(5, it.getInt("req_type"))
      assertEquals("/sdcard/a.png", it.getString("imageLocalUrl"))
    }
  }

  @Test
  fun aContentImageUriIsResolvedToItsPath() {
    // The query answers "/sdcard/DCIM/42.jpg", built from the URI's last segment, 42.
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    val params = shareParams(mapOf("type" to "image", "imageUrl" to "content://media/external/images/media/42"), 0)
    assertEquals("/sdcard/DCIM/42.jpg", params.getString("imageLocalUrl"))
  }

  @Test
  fun aPrefixedDownloadsDocumentIdIsResolvedToItsPath() {
    val authority = "com.android.providers.downloads.documents"
    // Registers a documents provider for this authority, so the built URI is treated as a document
    // URI.
    shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
      ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority } })
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    fun path(id: String) =
      shareParams(mapOf("type" to "image", "imageUrl" to DocumentsContract.buildDocumentUri(authority, id).toString()), 0)
        .getString("imageLocalUrl")
    // A "raw:" id already holds the path. "msf:7" goes through the media query with 7 as its
    // selection argument.
    assertEquals("/sdcard/Download/a.jpg", path("raw:/sdcard/Download/a.jpg"))
    assertEquals("/sdcard/DCIM/7.jpg", path("msf:7"))
  }

  class MediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
      MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf("/sdcard/DCIM/${args?.firstOrNull() ?: uri.lastPathSegment}.jpg")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }
}
