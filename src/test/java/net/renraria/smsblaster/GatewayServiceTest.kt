package net.renraria.smsblaster

import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceApiStub
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {

    private val image = File.createTempFile("menu", ".png").apply { writeBytes(ByteArray(500) { (it * 7).toByte() }) }
    private val stub = DeviceApiStub(JSONObject("""{"tokens": ["T1"], "messages": [
        {"id": "s1", "phone": "+15550100011", "body": "Hello from the gateway", "campaign": "C"},
        {"id": "s2", "phone": "+15550100014", "body": "${LONG}", "campaign": "C"},
        {"id": "m1", "phone": "+15550100012", "body": "Our menu", "campaign": "C", "media": "${image.path}"},
        {"id": "f1", "phone": "", "body": "nowhere", "campaign": "C"}]}"""))
    private val url = stub.start()
    private companion object { val LONG = "Long offer text. ".repeat(12) }
    private val service = run { pairWith(url); Robolectric.buildService(GatewayService::class.java) }

    @After fun stop() { service.destroy(); stub.stop() }

    private fun counts() = synchronized(stub) { stub.devices.getValue("dev1").let { it.sent to it.failed } }

    @Suppress("DEPRECATION")
    @Test
    fun sendsQueuedSmsAndMmsAndReportsEachResult() {
        service.create().startCommand(0, 1)
        waitFor("four reports") { counts() == 3 to 1 }
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()))
        assertEquals("+15550100011", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Hello from the gateway", sms.lastSentTextMessageParams.text)
        assertEquals(2, sms.lastSentMultipartTextMessageParams.parts.size)
        assertEquals(LONG, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))

        val pdu = app().contentResolver.openInputStream(sms.lastSentMultimediaMessageParams.contentUri)!!.use { it.readBytes() }
        val mms = MmsEncoder.decodeForTest(pdu)
        assertEquals("+15550100012/TYPE=PLMN", mms.to)
        assertEquals(listOf("text/plain", "image/png"), mms.parts.map { it.contentType })
        assertEquals("Our menu", String(mms.parts[0].data))
        assertArrayEquals(image.readBytes(), mms.parts[1].data)

        val failed = synchronized(stub) { stub.reports.single { it.getString("status") == "failed" } }
        assertEquals("f1", failed.getString("message_id"))
        assertEquals("Invalid destinationAddress", failed.getString("error"))
    }

    @Test
    fun resultsTheServerTurnsAwayAreReportedNextRound() {
        stub.failReports = 1
        service.create().startCommand(0, 1)
        waitFor("four reports") { synchronized(stub) { stub.reports.size == 4 } }
    }

    @Test
    fun replyQueuedWhileServerIsDownIsDeliveredByTheLoop() {
        stub.stop()
        service.create().startCommand(0, 1)
        InboundIntake.offer("+15550100013", "reply while down", "sms")
        Thread.sleep(1000)
        assertEquals(1, InboundQueue.size())
        stub.start(URI(url).port)
        waitFor("the reply") { synchronized(stub) { stub.replies.any { it.getString("body") == "reply while down" } } }
        waitFor("an empty queue") { InboundQueue.size() == 0 }
    }
}
