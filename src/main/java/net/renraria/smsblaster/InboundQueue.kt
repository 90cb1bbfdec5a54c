package net.renraria.smsblaster

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable outbound queue of captured INBOUND replies, persisted through
 * Storage as a JSON array. Every item waits here until it is reported,
 * then it's removed.
 *
 * Item shape:
 *   {
 *     "id":      "<uuid>",      // local id
 *     "phone":   "+15551234567",
 *     "body":    "...reply text...",
 *     "ts":      1719000000000  // epoch ms the reply was observed
 *   }
 */
object InboundQueue {

    private const val KEY = "inbound_queue"
    // Oldest items are dropped beyond this cap.
    private const val MAX = 1000
    /**
     * Every load-modify-save runs under this lock, so a concurrent add and remove cannot overwrite
     * each other's saved array.
     */
    private val lock = Any()

    fun add(phone: String, body: String, ts: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val arr = load()
            arr.put(
                JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("phone", phone)
                    .put("body", body)
                    .put("ts", ts)
            )
            // Index 0 is the oldest add. At MAX 1000, the 1001st add drops the first item.
            while (arr.length() > MAX) arr.remove(0)
            save(arr)
        }
    }

    fun all(): List<Item> = synchronized(lock) {
        val arr = load()
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            // Missing fields read as "" or 0 instead of throwing.
            Item(
                id = o.optString("id"),
                phone = o.optString("phone"),
                body = o.optString("body"),
                ts = o.optLong("ts"),
            )
        }
    }

    fun remove(id: String) = synchronized(lock) {
        val arr = load()
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // An id that is not present leaves the queue unchanged apart from the rewrite.
            if (o.optString("id") != id) kept.put(o)
        }
        save(kept)
    }

    fun size(): Int = synchronized(lock) { load().length() }

    private fun load(): JSONArray =
        try {
            // A missing or unparseable stored value reads as an empty queue, and the next save
            // replaces it.
            JSONArray(Storage.rawString(KEY) ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }

    private fun save(arr: JSONArray) = Storage.putRawString(KEY, arr.toString())

    data class Item(val id: String, val phone: String, val body: String, val ts: Long)
}
