package net.renraria.smsblaster

import android.util.Log
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Operation-level diagnostic log. Entries go to logcat and, while the debug
 * toggle is on, are buffered and uploaded to the server in batches.
 */
object DebugLog {
    /**
     * Past 500 entries, the oldest entries are polled off first.
     */
    private const val MAX_QUEUE = 500
    private const val LOGCAT_TAG = "SMSBlaster"

    private val queue = ConcurrentLinkedDeque<Entry>()
    private val flushing = AtomicBoolean(false)

    data class Entry(
        val level: String,
        val tag: String?,
        val message: String,
        val ts: Long,
    )

    fun i(tag: String, msg: String) {
        log("info", tag, msg)
        Log.i(LOGCAT_TAG, "[$tag] $msg")
    }

    fun w(tag: String, msg: String) {
        log("warn", tag, msg)
        Log.w(LOGCAT_TAG, "[$tag] $msg")
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        log("error", tag, if (tr != null) "$msg: ${tr.message}" else msg)
        Log.e(LOGCAT_TAG, "[$tag] $msg", tr)
    }

    private fun log(level: String, tag: String, msg: String) {
        // With the toggle off, entries are not buffered at all, though logcat still gets them.
        if (!Storage.debugLogging) return
        queue.add(Entry(level, tag, msg, System.currentTimeMillis()))
        // Cap the buffer in case the server stays unreachable for a long time.
        while (queue.size > MAX_QUEUE) queue.poll()
        // Every entry starts a flush attempt; the guard in flush() turns it away if an upload is
        // already running.
        flush()
    }

    /**
     * Drain the buffer to the server. The network I/O runs on a background
     * thread; this returns right after starting it.
     *
     * An AtomicBoolean guard keeps at most one flush in flight. If the queue
     * is empty or logging is off, this is a no-op.
     */
    fun flush() {
        if (!Storage.debugLogging) return
        if (queue.isEmpty()) return
        // Only the caller that flips false to true starts a thread.
        if (!flushing.compareAndSet(false, true)) return

        Thread {
            try {
                // return@Thread still runs the finally block, so the guard is released even
                // without a server or device ID.
                val server = Storage.serverUrl ?: return@Thread
                val deviceId = Storage.deviceId ?: return@Thread
                val api = ApiClient(server, Storage.authKey)

                // Entries logged during the upload are picked up here too; 120 entries go out as
                // batches of 50, 50 and 20.
                while (queue.isNotEmpty()) {
                    // Upload at most 50 entries per request.
                    val batch = mutableListOf<Entry>()
                    while (batch.size < 50) {
                        val entry = queue.poll() ?: break
                        batch += entry
                    }
                    if (batch.isEmpty()) break
                    try {
                        api.postLogs(deviceId, batch)
                    } catch (_: Exception) {
                        // Upload failed: put the batch back at the head of the queue, in
                        // order, so a later flush retries it first, and stop draining for now.
                        batch.asReversed().forEach { queue.offerFirst(it) }
                        break
                    }
                }
            } finally {
                flushing.set(false)
            }
        }.start()
    }
}
