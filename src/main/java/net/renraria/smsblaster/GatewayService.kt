package net.renraria.smsblaster

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import java.io.File

/**
 * Foreground service that sends for the server. While paired, one background loop every few
 * seconds: heartbeat, send each queued message (SMS, or MMS when it has a media URL), report each
 * result (kept for the next round until the server accepts it), then deliver queued replies and
 * debug-log entries. A failure is logged and the loop goes on.
 */
class GatewayService : Service() {

    companion object {
        private const val TAG = "gateway"
        private const val CHANNEL_ID = "gateway"
        private const val NOTIF_ID = 7011
        private const val INTERVAL_MS = 5_000L
    }

    @Volatile private var running = false
    /** Results the server has not yet accepted; the loop thread alone touches them. */
    private val unreported = mutableListOf<Triple<String, String, String?>>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Storage.init(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Gateway", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIF_ID, Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Sending for ${Storage.deviceName ?: "the server"}")
            .setOngoing(true)
            .build())
        if (!running) {
            running = true
            Thread {
                while (running && Storage.isPaired()) {
                    try { cycle() } catch (e: Exception) { DebugLog.e(TAG, "loop round failed", e) }
                    Thread.sleep(INTERVAL_MS)
                }
            }.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun cycle() {
        val api = ApiClient(Storage.serverUrl!!, Storage.authKey)
        val deviceId = Storage.deviceId!!
        api.heartbeat(deviceId)
        unreported += api.next(deviceId).map { m ->
            try {
                send(api, m)
                Triple(m.id, "sent", null)
            } catch (e: Exception) {
                DebugLog.e(TAG, "send ${m.id} to ${m.phone} failed", e)
                Triple(m.id, "failed", e.message ?: e.toString())
            }
        }
        if (unreported.isNotEmpty()) { api.report(deviceId, unreported); unreported.clear() }
        InboundReporter.flush()
        DebugLog.flush()
    }

    @Suppress("DEPRECATION") // getSystemService(SmsManager) needs API 31
    private fun send(api: ApiClient, m: OutMessage) {
        val sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
        if (m.mediaUrl == null) {
            val parts = sms.divideMessage(m.body)
            if (parts.size > 1) sms.sendMultipartTextMessage(m.phone, null, parts, null, null)
            else sms.sendTextMessage(m.phone, null, m.body, null, null)
        } else {
            val (bytes, mime) = api.download(m.mediaUrl)
            val file = File(cacheDir, "mms").apply { mkdirs() }.resolve("${m.id}.pdu")
            file.writeBytes(MmsEncoder.buildSendReq(m.phone, m.body, bytes, mime))
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            grantUriPermission("com.android.phone", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sms.sendMultimediaMessage(this, uri, null, null, null)
        }
        DebugLog.i(TAG, "sent ${m.id} to ${m.phone}")
    }
}
