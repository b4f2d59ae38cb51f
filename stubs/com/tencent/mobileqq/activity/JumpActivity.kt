// Stand-in for the QQ app's entry activity (package com.tencent.mobileqq): answers the open SDK's
// login and share requests at once, and takes plain-text ACTION_SEND shares.
package com.tencent.mobileqq.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.tauth.Tencent
import java.security.MessageDigest
import org.json.JSONObject

class JumpActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val appId = intent.getStringExtra(Tencent.KEY_APP_ID)
    val params = intent.getBundleExtra(Tencent.KEY_PARAMS) ?: Bundle()
    when (intent.getIntExtra(Tencent.KEY_REQUEST, 0)) {
      // The openid depends only on the app ID, so every login gets the same one, whereas QQ gives
      // each QQ account its own openid for an app.
      Tencent.REQUEST_LOGIN -> {
        val scope = params.getString("scope")
        answer(JSONObject()
          .put("ret", 0)
          .put("openid", hash("user@$appId"))
          .put("access_token", hash("$appId/$scope/${System.nanoTime()}"))
          .put("expires_in", 7776000))
      }
      Tencent.REQUEST_QQ_SHARE -> {
        val needed = when (params.getInt("req_type")) {
          1, 2 -> "targetUrl"
          5 -> "imageLocalUrl"
          else -> "req_type"
        }
        if (params.getString(needed).isNullOrEmpty()) {
          setResult(RESULT_OK, Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "$needed is missing"))
        } else {
          answer(JSONObject().put("ret", 0))
        }
      }
      else -> Log.i("QQ", "shared text: ${intent.getStringExtra(Intent.EXTRA_TEXT)}")
    }
    finish()
  }

  private fun answer(response: JSONObject) {
    setResult(RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, response.toString()))
  }

  private fun hash(text: String) =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
}
