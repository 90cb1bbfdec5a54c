package net.renraria.smsblaster

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MmsEncoderTest {

    private val image = ByteArray(300) { it.toByte() }

    @Test
    fun textAndImageDecodeBack() {
        val text = "Hello from the campaign — reply STOP to opt out, thanks!"
        val d = MmsEncoder.decodeForTest(MmsEncoder.buildSendReq("+15551234567", text, image, "image/png", "T1"))
        assertEquals(0x80, d.messageType)
        assertEquals("T1", d.transactionId)
        assertEquals(0x92, d.version)
        assertEquals("+15551234567/TYPE=PLMN", d.to)
        assertEquals(listOf("text/plain", "image/png"), d.parts.map { it.contentType })
        assertEquals(text, String(d.parts[0].data, Charsets.UTF_8))
        assertArrayEquals(image, d.parts[1].data)
    }

    @Test
    fun imageAloneIsOnePart() {
        val d = MmsEncoder.decodeForTest(MmsEncoder.buildSendReq("5551234567/TYPE=PLMN", null, image, "image/jpeg"))
        assertEquals("5551234567/TYPE=PLMN", d.to)
        assertEquals(listOf("image/jpeg"), d.parts.map { it.contentType })
        assertArrayEquals(image, d.parts[0].data)
    }
}
