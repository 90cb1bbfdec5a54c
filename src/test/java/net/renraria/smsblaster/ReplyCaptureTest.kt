package net.renraria.smsblaster

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import com.android.internal.telephony.GsmAlphabet
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTelephony
import stubs.DeviceApiStub
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class ReplyCaptureTest {

    private val stub = DeviceApiStub(JSONObject("""{"tokens": ["T1"]}"""))
    private val url = stub.start()

    @After fun stop() = stub.stop()

    private fun bodies() = synchronized(stub) { stub.replies.map { it.getString("body") } }

    /** A GSM SMS-DELIVER PDU from [from] carrying [text] in the 7-bit alphabet. */
    private fun pdu(from: String, text: String): ByteArray {
        val digits = from.filter { it.isDigit() }.let { if (it.length % 2 == 1) it + "F" else it }
        val bcd = digits.chunked(2).map { (Character.digit(it[1], 16) shl 4 or Character.digit(it[0], 16)).toByte() }
        return byteArrayOf(0, 4, from.count { it.isDigit() }.toByte(), 0x91.toByte()) + bcd +
            byteArrayOf(0, 0, 0x62, 0x21, 0x61, 0, 0, 0, 0) + GsmAlphabet.stringToGsm7BitPacked(text)
    }

    private fun notify(pkg: String, title: String, text: String) {
        val n = Notification.Builder(app(), "sms").setContentTitle(title).setContentText(text).build()
        Robolectric.buildService(ReplyListener::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0))
    }

    @Test
    fun oneReplyFromSmsAndNotificationInTwoFormatsReachesTheServerOnce() {
        pairWith(url)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        app().sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf<Any>(pdu("+15550100021", "Yes, call me "), pdu("+15550100021", "after five"))))
        waitFor("the SMS reply") { bodies() == listOf("Yes, call me after five") }
        notify("com.example.sms", "(555) 010-0021", "Yes, call me after five")
        notify("com.other.app", "+15550100022", "Not a reply")
        Thread.sleep(500)
        assertEquals(listOf("Yes, call me after five"), bodies())
        assertEquals("+15550100021", stub.replies[0].getString("phone"))
        assertEquals(0, InboundQueue.size())
        assertEquals(1, ApiClient(url, Storage.authKey).heartbeat(Storage.deviceId!!).received)
    }

    @Test
    fun repliesStayQueuedWhileServerIsDownThenFlushInOrder() {
        pairWith(url)
        stub.stop()
        assertTrue(InboundIntake.offer("+15550100023", "first while down", "sms"))
        assertTrue(InboundIntake.offer("+15550100024", "second while down", "notification"))
        Thread.sleep(500)
        assertEquals(listOf("first while down", "second while down"), InboundQueue.all().map { it.body })
        stub.start(URI(url).port)
        waitFor("the queue to drain") { InboundReporter.flush(); InboundQueue.size() == 0 }
        assertEquals(listOf("first while down", "second while down"), bodies())
    }

    @Test
    fun blankBodyOrNoPairingQueuesNothing() {
        Storage.init(app())
        assertFalse(InboundIntake.offer("+15550100025", "before pairing", "sms"))
        pairWith(url)
        assertFalse(InboundIntake.offer("+15550100025", "   ", "sms"))
        assertEquals(0, InboundQueue.size())
    }

    @Test
    fun notificationAccessIsOnOnceTheListenerIsEnabled() {
        assertFalse(NotificationAccess.isEnabled(app()))
        Settings.Secure.putString(app().contentResolver, "enabled_notification_listeners",
            ComponentName(app(), ReplyListener::class.java).flattenToString())
        assertTrue(NotificationAccess.isEnabled(app()))
    }
}
