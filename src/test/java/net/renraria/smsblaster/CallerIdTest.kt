package net.renraria.smsblaster

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.DeviceApiStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallerIdTest {

    private val stub = DeviceApiStub(JSONObject("""{"tokens": ["T1"],
        "contacts": [{"phone": "+1 (555) 010-0031", "name": "Ann Lee", "list": "Spring leads"}],
        "messages": [{"id": "c1", "phone": "+15550100031", "body": "Spring offer for Ann", "campaign": "Spring"}]}"""))
    private val url = stub.start()

    init {
        pairWith(url)
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun stop() {
        CallOverlay.dismiss(app())
        shadowOf(Looper.getMainLooper()).idle()
        stub.stop()
    }

    private fun ring(number: String?, state: String = TelephonyManager.EXTRA_STATE_RINGING) = app().sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))

    private fun cards(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app().getSystemService(Context.WINDOW_SERVICE)).views

    /** Lets a lookup that should not happen have its time, then checks that no card shows. */
    private fun assertNoCard() {
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, cards().size)
    }

    @Test
    fun ringShowsTheLeadCardAndATapStoresTheDisposition() {
        val api = ApiClient(url, Storage.authKey)
        api.report("dev1", api.next("dev1").map { Triple(it.id, "sent", null) })
        api.reportInbound("dev1", "5550100031", "Call me tonight")
        ring("+15550100031")
        waitFor("the card") { cards().isNotEmpty() }
        val card = cards().single()
        val shown = screenText(card)
        for (line in listOf("REPLIED", "Ann Lee", "(555) 010-0031  ·  Spring leads", "LAST MESSAGE SENT  ·  Spring  ·  just now",
            "Spring offer for Ann", "THEIR LAST REPLY  ·  just now", "Call me tonight", "Sent 1  ·  Replies 1")) {
            assertTrue("card shows $line:\n$shown", shown.lines().contains(line))
        }
        card.withText("Sale").performClick()
        waitFor("the tag") { screenText(card).contains("Tagged: Sale ✓") }
        val chip = card.withText("SALE")
        assertEquals(Color.parseColor("#2EA043"), (chip.background as GradientDrawable).color!!.defaultColor)
        assertEquals("sale", api.lookupCaller("dev1", "+15550100031").disposition)
    }

    @Test
    fun withoutOverlayPermissionANotificationShows() {
        ShadowSettings.setCanDrawOverlays(false)
        ring("+15550100032")
        val nm = shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("the notification") { nm.allNotifications.isNotEmpty() }
        val extras = nm.allNotifications.single().extras
        assertEquals("(555) 010-0032 — Unknown", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("No prior contact on record", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(0, cards().size)
    }

    @Test
    fun noLookupWhenSwitchedOffWithoutNumberOrRingingAgainWithin8s() {
        Storage.callerIdEnabled = false
        ring("+15550100033")
        assertNoCard()
        Storage.callerIdEnabled = true
        ring(null)
        assertNoCard()
        ring("+15550100034")
        waitFor("the card") { cards().isNotEmpty() }
        CallOverlay.dismiss(app())
        ring("+15550100034")
        assertNoCard()
    }

    @Test
    fun idleKeepsTheCardUntilTheDelayedDismiss() {
        ring("+15550100035")
        waitFor("the card") { cards().isNotEmpty() }
        ring(null, TelephonyManager.EXTRA_STATE_IDLE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(1, cards().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, cards().size)
    }
}
