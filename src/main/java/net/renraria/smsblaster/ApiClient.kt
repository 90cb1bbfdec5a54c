package net.renraria.smsblaster

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Thin synchronous HTTP client for the device API. */
class ApiClient(private val baseUrl: String, private val authKey: String?) {

    private fun req(method: String, path: String, body: JSONObject? = null, readTimeoutMs: Int = 20000): Pair<Int, String> {
        val conn = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = readTimeoutMs
            if (authKey != null) setRequestProperty("Authorization", "Bearer $authKey")
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        }
        return try {
            body?.let { conn.outputStream.use { o -> o.write(it.toString().toByteArray()) } }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            Pair(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /** Returns (deviceId, authKey, name). Throws on failure. */
    fun pair(token: String): Triple<String, String, String> {
        val (code, text) = req("POST", "/api/devices/pair", JSONObject().put("token", token))
        if (code != 200) throw RuntimeException(parseError(text, code))
        val j = JSONObject(text)
        return Triple(j.getString("device_id"), j.getString("auth_key"), j.getString("name"))
    }

    fun heartbeat(deviceId: String): Heartbeat {
        val (code, text) = req("POST", "/api/devices/$deviceId/heartbeat", null)
        if (code != 200) throw RuntimeException(parseError(text, code))
        val j = JSONObject(text)
        val n = j.optJSONObject("network") ?: JSONObject()
        return Heartbeat(
            j.optString("name", "device"), j.optString("status", "online"),
            n.optStringOrNull("ip"), n.optStringOrNull("rdns"),
            n.optStringOrNull("isp"), n.optStringOrNull("asn"),
            j.optInt("sent", 0), j.optInt("failed", 0), j.optInt("received", 0)
        )
    }

    /** Asks the server to reset this device's counters. Throws on failure. */
    fun resetCounters(deviceId: String) {
        val (code, text) = req("POST", "/api/devices/$deviceId/reset-counters", null)
        if (code != 200) throw RuntimeException(parseError(text, code))
    }

    /** Pushes a disposition for a phone number to the server; throws on failure. */
    fun setDisposition(deviceId: String, phone: String, disposition: String) {
        val (code, text) = req("POST", "/api/devices/$deviceId/disposition",
            JSONObject().put("phone", phone).put("disposition", disposition))
        if (code != 200) throw RuntimeException(parseError(text, code))
    }

    fun next(deviceId: String, max: Int = 10): List<OutMessage> {
        val (code, text) = req("GET", "/api/devices/$deviceId/next?max=$max", null)
        if (code != 200) throw RuntimeException(parseError(text, code))
        val arr = JSONObject(text).optJSONArray("messages") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            OutMessage(m.getString("id"), m.getString("phone"), m.getString("body"), m.optStringOrNull("media_url"))
        }
    }

    /** GET a media URL fully into memory; returns (bytes, mimeType). */
    fun download(urlStr: String): Pair<ByteArray, String> {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 10000; readTimeout = 30000
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw RuntimeException("download $urlStr -> HTTP $code")
            val mime = conn.contentType?.substringBefore(';')?.trim() ?: "image/jpeg"
            val bytes = conn.inputStream.use { it.readBytes() }
            return Pair(bytes, mime)
        } finally {
            conn.disconnect()
        }
    }

    fun report(deviceId: String, reports: List<Triple<String, String, String?>>) {
        val arr = JSONArray()
        for ((id, status, error) in reports) {
            val o = JSONObject().put("message_id", id).put("status", status)
            if (error != null) o.put("error", error)
            arr.put(o)
        }
        val (code, text) = req("POST", "/api/devices/$deviceId/report", JSONObject().put("reports", arr))
        if (code != 200) throw RuntimeException(parseError(text, code))
    }

    fun reportInbound(deviceId: String, phone: String, body: String) {
        val (code, text) = req("POST", "/api/devices/$deviceId/inbound",
            JSONObject().put("phone", phone).put("body", body))
        if (code != 200) throw RuntimeException(parseError(text, code))
    }

    /** Looks up an inbound caller's info on the server. Throws on a non-200 response. */
    fun lookupCaller(deviceId: String, phone: String): CallerInfo {
        val (code, text) = req("GET",
            "/api/devices/$deviceId/lookup?phone=${URLEncoder.encode(phone, "UTF-8")}", null)
        if (code != 200) throw RuntimeException(parseError(text, code))
        val j = JSONObject(text)
        val ob = j.optJSONObject("last_message"); val ib = j.optJSONObject("last_reply")
        return CallerInfo(
            j.optString("phone", phone), j.optBoolean("known", false),
            j.optStringOrNull("name"), j.optStringOrNull("list_name"),
            j.optString("disposition", "unknown"), j.optString("disposition_label", "Unknown"),
            j.optBoolean("is_dnc", false), j.optStringOrNull("dnc_reason"),
            j.optInt("sent_count", 0), j.optInt("reply_count", 0),
            ob?.optStringOrNull("body"), ob?.optLong("ts") ?: 0L, ob?.optStringOrNull("campaign"),
            ib?.optStringOrNull("body"), ib?.optLong("ts") ?: 0L
        )
    }

    /** Ship buffered debug-log entries to the server for this device. */
    fun postLogs(deviceId: String, entries: List<DebugLog.Entry>) {
        if (entries.isEmpty()) return
        val arr = JSONArray()
        for (e in entries) arr.put(JSONObject()
            .put("level", e.level).put("tag", e.tag).put("message", e.message).put("ts", e.ts))
        val (code, text) = req("POST", "/api/devices/$deviceId/logs", JSONObject().put("logs", arr))
        if (code != 200) throw RuntimeException(parseError(text, code))
    }

    data class LatestApp(val version: String?, val name: String?, val notes: String?, val apkUrl: String?)

    /** Latest published APK; tried up to three times with a longer read timeout. */
    fun latestApp(): LatestApp {
        var lastErr: Exception? = null
        repeat(3) { attempt ->
            try {
                val (code, text) = req("GET", "/api/app/latest", null, 30000)
                if (code != 200) throw RuntimeException(parseError(text, code))
                val j = JSONObject(text)
                return LatestApp(j.optStringOrNull("version"), j.optStringOrNull("name"),
                    j.optStringOrNull("notes"), j.optStringOrNull("apk_url"))
            } catch (e: Exception) {
                lastErr = e
                if (attempt < 2) Thread.sleep(800L * (attempt + 1))
            }
        }
        throw lastErr ?: RuntimeException("update check failed")
    }

    /** Stream the APK download (authenticated) to a file. */
    fun downloadApk(apkPath: String, dest: File) {
        val conn = (URL(baseUrl.trimEnd('/') + apkPath).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 15000; readTimeout = 120000
            if (authKey != null) setRequestProperty("Authorization", "Bearer $authKey")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw RuntimeException("apk download HTTP $code")
            conn.inputStream.use { input -> FileOutputStream(dest).use { out -> input.copyTo(out) } }
        } finally { conn.disconnect() }
    }

    private fun parseError(text: String, code: Int): String =
        try { JSONObject(text).optString("error", "HTTP $code") } catch (e: Exception) { "HTTP $code" }
}

private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key)
