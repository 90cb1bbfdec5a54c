package net.renraria.smsblaster

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drains the durable InboundQueue by reporting each captured reply to the
 * backend, removing each item once its report call succeeds.
 *
 * Safe to call from several places; only one flush runs at a time.
 */
object InboundReporter {

    private const val TAG = "inbound"
    private val flushing = AtomicBoolean(false)

    /** Drain the queue. Stops early on the first failure so order is
     *  preserved and one dead backend call doesn't burn through the whole queue. */
    fun flush(): Int {
        if (!Storage.isPaired()) return 0
        if (InboundQueue.size() == 0) return 0
        // Only one caller proceeds. A concurrent call returns 0 at once rather than waiting.
        if (!flushing.compareAndSet(false, true)) return 0

        var delivered = 0
        try {
            val api = ApiClient(Storage.serverUrl!!, Storage.authKey)
            val deviceId = Storage.deviceId!!

            // This is a snapshot, so replies added during the flush wait for a later call.
            for (item in InboundQueue.all()) {
                try {
                    api.reportInbound(deviceId, item.phone, item.body)
                    // Removal happens only after the report returns, so a failed report stays
                    // queued. Stopping between the two calls can report an item twice.
                    InboundQueue.remove(item.id)
                    delivered++
                    DebugLog.i(TAG, "delivered queued reply from ${item.phone} (remaining ${InboundQueue.size()})")
                } catch (e: Exception) {
                    // Keep the item and stop this round so order is preserved.
                    DebugLog.w(TAG, "reply delivery paused (${e.message}); ${InboundQueue.size()} queued")
                    break
                }
            }
        } finally {
            // This is reset in finally so a thrown exception, such as a null server URL, does not
            // block later flushes.
            flushing.set(false)
        }
        return delivered
    }
}
