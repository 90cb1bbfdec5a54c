/*
 * Stand-in for the device API server, which can't be had here. It serves exactly the calls that
 * ApiClient makes, on loopback, with the JDK's com.sun.net.httpserver and org.json. State lives in
 * memory; every answer is computed from the seed given at start and from what the app sent.
 * Tests start it in-process on a free port; `main` runs it alone (see README).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.UUID

/**
 * Seed: {tokens: [..], contacts: [{phone, name, list}], messages: [{id, phone, body, campaign, media?}],
 * app: {version, name, notes, apk}}; media and apk are file paths.
 */
class DeviceApiStub(seed: JSONObject) {

    class Device(val id: String, val key: String, val name: String) { var sent = 0; var failed = 0; var received = 0 }
    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json")

    private val tokens = seed.optJSONArray("tokens").items().map { it as String }.toMutableSet()
    private val contacts = seed.optJSONArray("contacts").items().map { it as JSONObject }
    private val messages = seed.optJSONArray("messages").items().map { it as JSONObject }
    private val queue = ArrayDeque(messages)
    private val app = seed.optJSONObject("app")
    val devices = LinkedHashMap<String, Device>()
    /** Every report entry received, with its device and ts added. */
    val reports = mutableListOf<JSONObject>()
    val replies = mutableListOf<JSONObject>()
    val logs = mutableListOf<JSONObject>()
    /** Report calls still to answer with 503, as a server that is busy would. */
    var failReports = 0
    private val dispositions = HashMap<String, Pair<String, String>>()
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 at [port] (0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            val r = try { synchronized(this) { route(ex) } } catch (e: Exception) { error(400, e.toString()) }
            ex.responseHeaders.set("Content-Type", r.type)
            ex.sendResponseHeaders(r.code, r.bytes.size.toLong())
            ex.responseBody.use { it.write(r.bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0) }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.use { it.readBytes() }.let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path == "/api/devices/pair" -> {
                if (!tokens.remove(body.optString("token"))) return error(403, "invalid or used pairing token")
                val n = devices.size + 1
                val d = Device("dev$n", UUID.randomUUID().toString(), "Phone $n")
                devices[d.id] = d
                return json(JSONObject().put("device_id", d.id).put("auth_key", d.key).put("name", d.name))
            }
            path == "/api/app/latest" -> {
                app ?: return error(404, "no app published")
                return json(JSONObject().put("version", app.getString("version")).put("name", app.optString("name"))
                    .put("notes", app.optString("notes")).put("apk_url", "/api/app/apk"))
            }
            path == "/api/app/apk" -> {
                if (devices.values.none { it.key == key }) return error(401, "unauthorized")
                return file(app!!.getString("apk"))
            }
            path.startsWith("/media/") -> {
                val m = messages.find { it.getString("id") == path.removePrefix("/media/") && it.has("media") }
                return if (m == null) error(404, "no such media") else file(m.getString("media"))
            }
        }
        val parts = path.removePrefix("/api/devices/").split('/')
        val d = devices[parts[0]]
        if (!path.startsWith("/api/devices/") || parts.size != 2) return error(404, "not found")
        if (d == null || d.key != key) return error(401, "unauthorized")
        val now = System.currentTimeMillis()
        return when (parts[1]) {
            "heartbeat" -> {
                val addr = ex.remoteAddress.address
                val rdns = addr.canonicalHostName.takeIf { it != addr.hostAddress }
                json(JSONObject().put("name", d.name).put("status", "online")
                    .put("network", JSONObject().put("ip", addr.hostAddress).put("rdns", rdns ?: JSONObject.NULL)
                        .put("isp", JSONObject.NULL).put("asn", JSONObject.NULL))
                    .put("sent", d.sent).put("failed", d.failed).put("received", d.received))
            }
            "next" -> {
                val out = JSONArray()
                repeat(minOf(query["max"]?.toInt() ?: 10, queue.size)) {
                    val m = queue.removeFirst()
                    val o = JSONObject().put("id", m.getString("id")).put("phone", m.getString("phone")).put("body", m.getString("body"))
                    if (m.has("media")) o.put("media_url", "http://${ex.requestHeaders.getFirst("Host")}/media/${m.getString("id")}")
                    out.put(o)
                }
                json(JSONObject().put("messages", out))
            }
            "report" -> if (failReports-- > 0) error(503, "busy, try again") else {
                for (r in body.getJSONArray("reports").items().map { it as JSONObject }) {
                    if (r.getString("status") == "sent") d.sent++ else d.failed++
                    reports += r.put("device", d.id).put("ts", now)
                }
                ok()
            }
            "reset-counters" -> { d.sent = 0; d.failed = 0; d.received = 0; ok() }
            "inbound" -> {
                d.received++
                replies += JSONObject().put("phone", body.getString("phone")).put("body", body.getString("body")).put("ts", now)
                ok()
            }
            "lookup" -> json(lookup(query["phone"].orEmpty()))
            "disposition" -> {
                dispositions[last10(body.getString("phone"))] = body.getString("disposition") to d.name
                ok()
            }
            "logs" -> {
                for (l in body.getJSONArray("logs").items().map { it as JSONObject }) {
                    logs += l
                    println("[${d.name}] ${l.optString("level")} ${l.optString("tag")}: ${l.optString("message")} @${l.optLong("ts")}")
                }
                ok()
            }
            else -> error(404, "not found")
        }
    }

    private fun lookup(phone: String): JSONObject {
        val k = last10(phone)
        val contact = contacts.find { last10(it.getString("phone")) == k }
        val sent = reports.filter { it.getString("status") == "sent" }
            .mapNotNull { r -> messages.find { it.getString("id") == r.getString("message_id") }?.let { it to r.getLong("ts") } }
            .filter { last10(it.first.getString("phone")) == k }
        val got = replies.filter { last10(it.getString("phone")) == k }
        val tagged = dispositions[k]
        val dispo = tagged?.first ?: when { got.isNotEmpty() -> "replied"; sent.isNotEmpty() -> "messaged"; else -> "unknown" }
        return JSONObject().put("phone", phone).put("known", contact != null || sent.isNotEmpty() || got.isNotEmpty())
            .put("name", contact?.optString("name") ?: JSONObject.NULL).put("list_name", contact?.optString("list") ?: JSONObject.NULL)
            .put("disposition", dispo).put("disposition_label", LABELS[dispo] ?: dispo)
            .put("is_dnc", dispo == "dnc").put("dnc_reason", if (dispo == "dnc") "tagged by ${tagged!!.second}" else JSONObject.NULL)
            .put("sent_count", sent.size).put("reply_count", got.size)
            .put("last_message", sent.lastOrNull()?.let { (m, ts) ->
                JSONObject().put("body", m.getString("body")).put("ts", ts).put("campaign", m.optString("campaign")) } ?: JSONObject.NULL)
            .put("last_reply", got.lastOrNull()?.let { JSONObject().put("body", it.getString("body")).put("ts", it.getLong("ts")) }
                ?: JSONObject.NULL)
    }

    private fun last10(phone: String) = phone.filter { it.isDigit() }.takeLast(10)
    private fun json(o: JSONObject, code: Int = 200) = Reply(code, o.toString().toByteArray())
    private fun ok() = json(JSONObject().put("ok", true))
    private fun error(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
    private fun file(path: String) =
        Reply(200, File(path).readBytes(), URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")

    companion object {
        private val LABELS = mapOf("sale" to "Sale", "no_sale" to "No sale", "callback" to "Call back", "dnc" to "DNC",
            "replied" to "Replied", "messaged" to "Messaged", "unknown" to "Unknown")

        private fun JSONArray?.items(): List<Any> = if (this == null) emptyList() else List(length()) { get(it) }

        /** Runs alone: `main <seed.json> [port]`, on 127.0.0.1 (port 8080 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = DeviceApiStub(JSONObject(File(args[0]).readText()))
            println("device API stand-in at " + stub.start(args.getOrNull(1)?.toInt() ?: 8080))
        }
    }
}
