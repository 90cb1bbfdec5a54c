package net.renraria.smsblaster

import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.DeviceApiStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val stub = DeviceApiStub(JSONObject("""{"tokens": ["T1"],
        "messages": [{"id": "m1", "phone": "+15550100001", "body": "hi", "campaign": "C"}]}"""))
    private val url = stub.start() + "/"

    @After fun stop() = stub.stop()

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

    @Test
    fun pairsThenShowsStatusAndResetsCounters() {
        val screen = screen()
        val (server, token) = views(screen).filterIsInstance<EditText>()
        server.setText(url)
        token.setText("T1")
        screen.withText("Pair").performClick()
        waitFor("paired screen") { screenText(screen).contains("Status: online") }
        assertTrue(screenText(screen).contains("Phone 1\nStatus: online\nIP: 127.0.0.1\nReverse DNS: localhost\nISP: —\nASN: —\nSent 0 · Failed 0 · Received 0"))
        assertEquals("dev1", Storage.deviceId)

        val api = ApiClient(url, Storage.authKey)
        assertEquals("m1", api.next("dev1").single().id)
        api.report("dev1", listOf(Triple("m1", "sent", null)))
        api.reportInbound("dev1", "+15550100001", "yes")
        screen.withText("Refresh").performClick()
        waitFor("counters") { screenText(screen).contains("Sent 1 · Failed 0 · Received 1") }
        screen.withText("Reset counters").performClick()
        waitFor("reset counters") { screenText(screen).contains("Sent 0 · Failed 0 · Received 0") }
    }

    @Test
    fun emptyFieldSendsNothingAndRefusedTokenShowsServerError() {
        val screen = screen()
        val (server, token) = views(screen).filterIsInstance<EditText>()
        server.setText(url)
        screen.withText("Pair").performClick()
        assertTrue(screenText(screen).contains("Enter the server URL and the pairing token."))
        token.setText("WRONG")
        screen.withText("Pair").performClick()
        waitFor("refusal") { screenText(screen).contains("Pairing failed: invalid or used pairing token") }
        assertTrue(stub.devices.isEmpty())
        assertTrue(!Storage.isPaired())
    }

    @Test
    fun debugLogSwitchUploadsEntriesWithTheirTs() {
        pairWith(url)
        val screen = screen()
        screen.withText("Debug log").performClick()
        val before = System.currentTimeMillis()
        DebugLog.i("test", "debug entry")
        waitFor("log upload") { synchronized(stub) { stub.logs.any { it.getString("message") == "debug entry" } } }
        val entry = synchronized(stub) { stub.logs.first { it.getString("message") == "debug entry" } }
        assertEquals("test", entry.getString("tag"))
        assertTrue(entry.getLong("ts") in before..System.currentTimeMillis())
    }
}
