package net.renraria.smsblaster

import java.io.ByteArrayOutputStream

/**
 * Minimal OMA M-Send.req (MMS PDU) encoder.
 *
 * MMS uses the WAP binary encoding. This covers a small subset: M-Send.req with
 * m-type / transaction-id / version / from / to / (subject) / Content-Type {multipart/mixed} / body
 * {uintvar nparts, then per part: uintvar headerLen, uintvar dataLen, headers, data}. The "from" is
 * the insert-address token.
 */
object MmsEncoder {

    data class Part(val contentType: ByteArray, val data: ByteArray)

    // WAP header/field method codes (short form, MSB of the code set), per the MMS encapsulation spec.
    private const val MESSAGE_TYPE = 0x8C        // m-type
    private const val TRANSACTION_ID = 0x98      // m-transaction-id (text)
    private const val MMS_VERSION = 0x8D         // m-mms-version (1.2 = 0x92)
    private const val FROM = 0x89                // m-from (value-length, insert-address-token, empty = inserted)
    private const val TO = 0x97                  // t-to (text address)
    private const val SUBJECT = 0x96             // t-subject (encoded string)
    private const val CONTENT_TYPE = 0x84        // wsp-value Content-Type (multipart/mixed)

    private const val M_SEND_REQ = 0x80
    private const val MMS_VERSION_1_2 = 0x92
    private const val INSERT_ADDRESS_TOKEN = 0x81
    private const val CHARSET_UTF8 = 0x6A        // IANA MIBenum for UTF-8
    private const val PARAM_CHARSET = 0x01      // wsp Content-Type parameter "charset"
    private const val CT_MULTIPART_MIXED = 0x23  // short-integer well-known media for multipart/mixed (0xA3)

    /** Build an M-Send.req PDU for [recipient] carrying optional [text] and an opaque [imageBytes] blob. */
    fun buildSendReq(recipient: String, text: String?, imageBytes: ByteArray, imageMime: String,
                     transactionId: String = "T" + java.lang.Long.toHexString(System.currentTimeMillis())): ByteArray {
        val b = ByteArrayOutputStream()
        b.write(MESSAGE_TYPE)
        b.write(M_SEND_REQ)
        b.write(TRANSACTION_ID); writeTextString(b, transactionId)
        b.write(MMS_VERSION); b.write(MMS_VERSION_1_2)
        // Value-length 1 followed by only the insert-address token leaves the sender address for
        // the relay to fill in.
        b.write(FROM); b.write(1); b.write(INSERT_ADDRESS_TOKEN)
        b.write(TO); writeTextString(b, addressOf(recipient))
        // The subject holds just the first 40 characters; the full text is still sent as its own
        // part.
        if (!text.isNullOrEmpty()) { b.write(SUBJECT); writeEncodedStringUtf8(b, text.take(40)) }
        b.write(CONTENT_TYPE); b.write(CT_MULTIPART_MIXED or 0x80) // wk: application/vnd.wap.multipart.mixed

        // The text part always precedes the image part, and the image part is always present, so
        // there are one or two parts.
        val parts = buildList {
            if (!text.isNullOrEmpty()) add(textPart(text))
            add(imagePart(imageBytes, imageMime))
        }
        // The part count comes first, then each part's header length and data length before its
        // bytes; the decoder relies on the header length to skip headers it doesn't parse.
        writeUintvar(b, parts.size.toLong())
        for (p in parts) {
            writeUintvar(b, p.contentType.size.toLong())
            writeUintvar(b, p.data.size.toLong())
            b.write(p.contentType)
            b.write(p.data)
        }
        return b.toByteArray()
    }

    private fun textPart(text: String): Part {
        // text/plain; charset=UTF-8 — Content-Type text-string mime, then parameter charset (well-known 0xEA).
        val ct = ByteArrayOutputStream().apply {
            val media = "text/plain"
            val inner = ByteArrayOutputStream().apply {
                writeTextString(this, media)
                // The 0x80 bit marks both bytes as short-integers: parameter 0x01 and charset
                // 0x6A.
                write(PARAM_CHARSET or 0x80); write(CHARSET_UTF8 or 0x80) // well-known "charset", UTF-8
            }
            // The length covers the media string plus the charset parameter.
            writeValueLength(this, inner.size().toLong())
            write(inner.toByteArray())
        }.toByteArray()
        return Part(ct, text.toByteArray(Charsets.UTF_8))
    }

    private fun imagePart(bytes: ByteArray, mime: String): Part {
        val ct = ByteArrayOutputStream().apply { writeTextString(this, mime) }.toByteArray()
        return Part(ct, bytes)
    }

    /**
     * A recipient that already carries a /TYPE= suffix is kept as is; "+15550100" becomes
     * "+15550100/TYPE=PLMN".
     */
    private fun addressOf(recipient: String): String =
        if (recipient.contains("/TYPE=")) recipient else "$recipient/TYPE=PLMN"

    // ---- WAP field primitives ----

    /** WAP text-string: NUL-terminated US-ASCII (a leading 0x80-0xFF byte gets a 0x7F quote). */
    private fun writeTextString(out: ByteArrayOutputStream, s: String) {
        // Characters outside US-ASCII are replaced with '?' by the JDK encoder.
        val bytes = s.toByteArray(Charsets.US_ASCII)
        // Quote a leading byte >= 0x80 per spec.
        if (bytes.isNotEmpty() && (bytes[0].toInt() and 0x80) != 0) out.write(0x7F)
        out.write(bytes); out.write(0)
    }

    /** Encoded-string carrying UTF-8 (charset 106 = 0x6A, written as a short-integer). */
    private fun writeEncodedStringUtf8(out: ByteArrayOutputStream, s: String) {
        val body = ByteArrayOutputStream().apply {
            // Charset 106 fits in seven bits, so it goes out as the single byte 0xEA.
            write(CHARSET_UTF8 or 0x80)
            val bytes = s.toByteArray(Charsets.UTF_8)
            if (bytes.isNotEmpty() && (bytes[0].toInt() and 0x80) != 0) write(0x7F)
            write(bytes); write(0)
        }
        writeValueLength(out, body.size().toLong())
        out.write(body.toByteArray())
    }

    /** WAP value-length: short (<31) inline, otherwise 31-prefixed uintvar. */
    private fun writeValueLength(out: ByteArrayOutputStream, len: Long) {
        // Example: 20 is written as 0x14; 200 is written as 31, 0x81, 0x48.
        if (len < 31) out.write(len.toInt()) else { out.write(31); writeUintvar(out, len) }
    }

    /** WAP uintvar: 7 bits/octet, MSB-continuation, big-endian. */
    private fun writeUintvar(out: ByteArrayOutputStream, value: Long) {
        // Zero needs its own byte because the loop below would emit nothing.
        if (value == 0L) { out.write(0); return }
        val groups = ArrayDeque<Int>()
        var v = value
        // Groups are collected low-order first, then written high-order first with 0x80 on every
        // byte but the last. For example, 300 becomes 0x82 0x2C.
        while (v > 0) { groups.addLast((v and 0x7F).toInt()); v = v ushr 7 }
        while (groups.isNotEmpty()) {
            val g = groups.removeLast()
            out.write(if (groups.isNotEmpty()) g or 0x80 else g)
        }
    }

    // ---- minimal decoder for round-trip tests (inverse of the encoder) ----

    data class Decoded(val messageType: Int, val transactionId: String, val version: Int, val to: String,
                       val parts: List<DecodedPart>)
    data class DecodedPart(val contentType: String, val data: ByteArray)

    /**
     * Fields may come in any order, but Content-Type must be last because the body follows it and
     * decoding returns there. Any unknown field throws.
     */
    fun decodeForTest(pdu: ByteArray): Decoded {
        val ins = Reader(pdu)
        var messageType = -1; var txId = ""; var version = -1; var to = ""
        while (true) {
            when (val h = ins.u8()) {
                MESSAGE_TYPE -> messageType = ins.u8()
                TRANSACTION_ID -> txId = ins.textString()
                MMS_VERSION -> version = ins.u8()
                // Only a short one-byte value-length is handled here, which matches what the
                // encoder writes.
                FROM -> { val len = ins.u8(); ins.skip(len) }   // value-length, then token
                TO -> to = ins.textString()
                SUBJECT -> { val len = ins.valueLength(); ins.skip(len) }
                CONTENT_TYPE -> {
                    ins.u8() // wsp short-integer content type (0xA3)
                    val nparts = ins.uintvar().toInt()
                    val parts = ArrayList<DecodedPart>(nparts)
                    repeat(nparts) {
                        val headersLen = ins.uintvar().toInt()
                        val dataLen = ins.uintvar().toInt()
                        val ctStart = ins.pos
                        val ct = ins.contentTypeMime()
                        // Jumping to ctStart + headersLen skips any header bytes left unread, such
                        // as the charset parameter.
                        ins.pos = ctStart + headersLen
                        parts.add(DecodedPart(ct, ins.bytes(dataLen)))
                    }
                    return Decoded(messageType, txId, version, to, parts)
                }
                else -> error("unexpected field 0x${h.toString(16)}")
            }
        }
    }

    private class Reader(val b: ByteArray) {
        var pos = 0
        fun u8(): Int = (b[pos++].toInt() and 0xFF)
        fun skip(n: Int) { pos += n }
        fun bytes(n: Int): ByteArray = b.copyOfRange(pos, pos + n).also { pos += n }
        fun textString(): String {
            if ((b[pos].toInt() and 0xFF) == 0x7F) pos++           // quote marker
            val end = generateSequence(pos) { c -> if (b[c] != 0.toByte()) c + 1 else null }.last() + 1
            val s = String(b, pos, end - 1 - pos, Charsets.US_ASCII)
            pos = end
            return s
        }
        fun contentTypeMime(): String = when {
            // A short value-length prefix followed by the media text-string.
            (b[pos].toInt() and 0xFF) < 0x80 && (b[pos].toInt() and 0xFF) < 31 -> {
                valueLength(); textString()
            }
            // Well-known short-integer media type.
            (b[pos].toInt() and 0xFF) >= 0x80 -> { pos++; "wk:0x" + ((b[pos - 1].toInt() and 0xFF) and 0x7F).toString(16) }
            else -> textString()
        }
        fun valueLength(): Int = u8().let { if (it < 31) it else uintvar().toInt() }
        fun uintvar(): Long {
            var result = 0L
            while (true) {
                val x = u8()
                result = (result shl 7) or (x and 0x7F).toLong()
                if (x and 0x80 == 0) return result
            }
        }
    }
}
