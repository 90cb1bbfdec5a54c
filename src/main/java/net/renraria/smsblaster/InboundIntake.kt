package net.renraria.smsblaster

/**
 * Reply-capture intake. Every detected reply passes through here.
 *
 * Responsibilities:
 *   1. Validate + normalize the reply (drop empty, drop when not paired).
 *   2. Dedup against recently-seen replies, so the same reply observed more
 *      than once within the dedup window is only queued once.
 *   3. Enqueue surviving replies durably, then opportunistically try to flush.
 *
 * Dedup is keyed on (normalized phone digits + body). The same text from the
 * same number within the dedup window is treated as one event. The seen-set
 * is kept in memory only.
 */
object InboundIntake {

    private const val TAG = "inbound"

    /** How long an identical reply is considered a duplicate of itself. */
    private const val DEDUP_WINDOW_MS = 90_000L

    // Recently-seen reply keys -> timestamp. Expired entries are evicted on each offer.
    private val recent = LinkedHashMap<String, Long>()
    private val lock = Any()

    /**
     * Offer a detected reply for capture + delivery. Returns true if it was
     * accepted into the outbound queue (i.e. not dropped as a duplicate or for
     * lack of pairing).
     */
    fun offer(rawPhone: String?, body: String?, source: String): Boolean {
        val phone = rawPhone?.trim().orEmpty()
        val text = body?.trim().orEmpty()
        // Blank after trimming counts as empty, so whitespace-only input is neither deduped nor
        // queued.
        if (phone.isBlank() || text.isBlank()) return false

        if (!Storage.isPaired()) {
            // Can't route a reply without a pairing.
            DebugLog.w(TAG, "[$source] reply from $phone ignored; not paired")
            return false
        }

        val key = dedupKey(phone, text)
        val now = System.currentTimeMillis()
        // Eviction, the duplicate check and the insert share one lock, so two simultaneous offers
        // of the same reply cannot both pass.
        synchronized(lock) {
            // Evict expired entries.
            val it = recent.entries.iterator()
            while (it.hasNext()) {
                if (now - it.next().value > DEDUP_WINDOW_MS) it.remove()
            }
            val last = recent[key]
            if (last != null && now - last <= DEDUP_WINDOW_MS) {
                DebugLog.i(TAG, "[$source] duplicate reply from $phone ignored")
                return false
            }
            recent[key] = now
        }

        // Queued before the flush thread starts, so that flush can already see this item.
        InboundQueue.add(phone, text, now)
        DebugLog.i(TAG, "[$source] reply from $phone: \"${text.take(80)}\" — queued (depth ${InboundQueue.size()})")
        // Opportunistic flush on a background thread.
        Thread {
            try {
                InboundReporter.flush()
            } catch (e: Exception) {
                DebugLog.e(TAG, "flush failed (will retry from service)", e)
            }
        }.start()
        return true
    }

    /** Last 10 digits of the phone (or all digits if fewer) joined with the body,
     *  so differently formatted versions of one number collapse to the same key. */
    private fun dedupKey(phone: String, body: String): String {
        // "+1 (555) 123-4567" and "5551234567" both yield "5551234567|body". Numbers with fewer
        // than 10 digits are kept whole.
        val digits = phone.filter { it.isDigit() }.let { if (it.length >= 10) it.takeLast(10) else it }
        return "$digits|$body"
    }
}
