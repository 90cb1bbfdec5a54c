package net.renraria.smsblaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Listens for incoming-call state changes and, when a call is RINGING, looks up
 * the caller on the server and shows the call overlay.
 *
 * Needs READ_CALL_LOG to receive the incoming number.
 */
class CallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "callerid"
        // De-dupe repeated RINGING broadcasts for the same number within a short window.
        @Volatile private var lastRingNumber: String? = null
        @Volatile private var lastRingAt: Long = 0
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // Storage must be initialized before the paired and caller-ID flags below are read.
        Storage.init(context)
        if (!Storage.isPaired() || !Storage.callerIdEnabled) return   // not paired or caller ID disabled

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

        if (state == TelephonyManager.EXTRA_STATE_RINGING) {
            if (number.isNullOrBlank()) {
                // Usually READ_CALL_LOG not granted.
                DebugLog.w(TAG, "ringing but no number (grant READ_CALL_LOG?)")
                return
            }
            val now = System.currentTimeMillis()
            // Within the 8000 ms window a repeat is dropped: a second RINGING for the same number
            // 3 s later is ignored, while one 9 s later starts another lookup.
            if (number == lastRingNumber && now - lastRingAt < 8000) return
            lastRingNumber = number
            lastRingAt = now
            DebugLog.i(TAG, "incoming call from ${number}; looking up")

            // Network lookup off the main thread; goAsync keeps the broadcast
            // alive until the lookup finishes.
            val pending = goAsync()
            Thread {
                try {
                    // A null server URL or device ID throws here; the catch logs it, and finally
                    // still calls finish().
                    val api = ApiClient(Storage.serverUrl!!, Storage.authKey)
                    val info = api.lookupCaller(Storage.deviceId!!, number)
                    CallOverlay.show(context, info)
                } catch (e: Exception) {
                    DebugLog.e(TAG, "lookup failed for $number", e)
                } finally {
                    // finish() runs on every path, so the broadcast is never left pending.
                    pending.finish()
                }
            }.start()
        } else if (state == TelephonyManager.EXTRA_STATE_IDLE) {
            // Call ended.
            lastRingNumber = null
            // Clearing lastRingNumber above lets a new call from the same number start a lookup
            // within 8 s.
            CallOverlay.keepForDisposition(context)
        }
    }
}
