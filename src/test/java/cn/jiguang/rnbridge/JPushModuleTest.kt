/*
 * Tests the IxvoroJPush module through the example host. Each test feeds call lines and push lines
 * to a fresh host and compares the printed answers and events. register gives consent, inits push
 * and reads back the registration id, which pushNotification uses to address a notification with
 * nested extras. The last tests call PushMessageReceiver directly, outside the host, to check what
 * is kept before initPush and how extras are read.
 */
package cn.jiguang.rnbridge

import android.app.NotificationManager
import android.os.Bundle
import cn.jpush.android.api.NotificationMessage
import com.ixvoro.example.HostTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JPushModuleTest : HostTest() {
  private fun register(): String {
    // Consent has to come before initPush. The id is printed as a quoted JSON string, so its
    // quotes are trimmed.
    run("IxvoroJPush.setPrivacyConsent [true]", "IxvoroJPush.initPush [false]")
    return run("IxvoroJPush.getRegistrationID []").single().removePrefix("-> ").trim('"')
  }

  private fun pushNotification(id: String) =
    run("""push {"registration_id":"$id","notification":{"title":"T","content":"C","extras":{"room":"42","to":{"ids":[7,null]}}}}""")

  @Test
  fun privacyConsentIsSaved() {
    assertEquals(listOf("-> true"), run("IxvoroJPush.setPrivacyConsent [true]"))
    assertTrue(PrivacyConsentGate.isConsented(host.app))
    run("IxvoroJPush.setPrivacyConsent [false]")
    assertFalse(PrivacyConsentGate.isConsented(host.app))
  }

  @Test
  fun initPushCreatesTheChatChannelAndRegisters() {
    val out = run("IxvoroJPush.initPush [false]")
    // out[0] is the promise answer. out[1] is the onRegister event, printed later during settle.
    assertEquals("-> true", out[0])
    assertTrue(out[1].startsWith("event onRegister {\"registrationId\":\""))
    val channel = host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ixvoro_im_chat")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
  }

  @Test
  fun registrationIdIsEmptyBeforeRegistration() {
    assertEquals(listOf("-> \"\""), run("IxvoroJPush.getRegistrationID []"))
    assertTrue(register().isNotEmpty())
  }

  @Test
  fun stoppedPushDeliversNothingUntilResumed() {
    val id = register()
    run("IxvoroJPush.stopPush []")
    // The push line's answer is 0 while push is stopped and 1 after resumePush.
    assertEquals(listOf("-> 0"), pushNotification(id))
    run("IxvoroJPush.resumePush []")
    assertEquals("-> 1", pushNotification(id)[0])
  }

  @Test
  fun aliasResultsComeBackAndAnEmptyAliasIsRefused() {
    register()
    // setAlias resolves null first, then emits the alias result carrying the same sequence number.
    assertEquals(listOf("-> null", "event onAliasResult {\"sequence\":1,\"alias\":\"alice\",\"resultCode\":0}"),
      run("IxvoroJPush.setAlias [1,\"alice\"]"))
    assertEquals("event onAliasResult {\"sequence\":2,\"alias\":\"\",\"resultCode\":0}", run("IxvoroJPush.deleteAlias [2]")[1])
    // For an empty alias, the only check is that the resultCode is not 0.
    assertFalse(run("IxvoroJPush.setAlias [3,\"\"]")[1].endsWith("\"resultCode\":0}"))
  }

  @Test
  fun tagResultsComeBackWithoutDuplicates() {
    register()
    // The duplicate "vip" appears once, and the first-seen order is kept.
    assertEquals("event onTagResult {\"sequence\":1,\"tags\":[\"vip\",\"beta\"],\"resultCode\":0}",
      run("IxvoroJPush.addTags [1,[\"vip\",\"vip\",\"beta\"]]")[1])
    assertEquals("event onTagResult {\"sequence\":2,\"tags\":[\"beta\"],\"resultCode\":0}",
      run("IxvoroJPush.deleteTags [2,[\"beta\"]]")[1])
  }

  @Test
  fun pushesBecomeMessageArrivedAndOpenedEvents() {
    val id = register()
    val message = run("""push {"registration_id":"$id","message":{"message":"hi","title":"T","extras":{"k":"v"}}}""")
    // Message extras arrive as a JSON string rather than an object, which is why their quotes are
    // escaped.
    assertTrue(message[1].startsWith("event onMessage {\"message\":\"hi\",\"title\":\"T\",\"extras\":\"{\\\"k\\\":\\\"v\\\"}\",\"messageId\":"))
    assertTrue(pushNotification(id)[1].startsWith("event onNotifyArrived {\"title\":\"T\",\"content\":\"C\""))
    assertEquals(1, host.app.getSystemService(NotificationManager::class.java)!!.activeNotifications.size)
    // "open" fires the content intent of the notification the push put up. The only output is the
    // opened event.
    val opened = run("open").single()
    assertTrue(opened.startsWith("event onNotifyOpened "))
    val extra = JSONObject(opened.substringAfter("onNotifyOpened ")).getJSONObject("extra")
    assertEquals("42", extra.getString("room"))
    assertEquals("[7,null]", extra.getJSONObject("to").getJSONArray("ids").toString())
  }

  @Test
  fun theInitialNotificationIsTakenOnce() {
    pushNotification(register())
    run("open")
    assertTrue(run("IxvoroJPush.getInitialNotification []").single().contains("\"extra\":{\"room\":\"42\",\"to\":{\"ids\":[7,null]}}"))
    // The notification is handed out once. The second call gives an empty map.
    assertEquals(listOf("-> {}"), run("IxvoroJPush.getInitialNotification []"))
  }

  @Test
  fun beforeInitPushEventsAreDroppedButTheOpenedNotificationIsKept() {
    // Called with no initPush, so no event prints, but the notification stays pending for
    // getInitialNotification.
    PushMessageReceiver().onNotifyMessageOpened(host.app, NotificationMessage().apply { msgId = "7" })
    assertTrue(run("IxvoroJPush.getInitialNotification []").single().contains("\"msgId\":\"7\""))
  }

  @Test
  fun extrasComeFromTheBundleFirstThenTheJson() {
    // Each call overwrites pendingNotification, so every check reads the extra of its own message.
    fun extra(build: NotificationMessage.() -> Unit): Any? {
      PushMessageReceiver().onNotifyMessageOpened(host.app, NotificationMessage().apply(build))
      return PushMessageReceiver.pendingNotification!!["extra"]
    }
    // Bundle attrs win over the notificationExtras JSON. With no bundle the JSON is used, and JSON
    // that does not parse gives no extra.
    assertEquals(mapOf("a" to "bundle"), extra {
      attrs = Bundle().apply { putString("a", "bundle") }
      notificationExtras = "{\"a\":\"json\"}"
    })
    assertEquals(mapOf("a" to "json"), extra { notificationExtras = "{\"a\":\"json\"}" })
    assertNull(extra { notificationExtras = "{not json" })
  }
}
