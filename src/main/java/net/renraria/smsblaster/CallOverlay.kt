/*
 * Shows caller details for an incoming call, either as a card drawn over other apps or, when that
 * is not permitted or adding the window throws, as a high-priority notification. show, dismiss and
 * keepForDisposition post their work to one main-thread Handler. The single overlayView field
 * records which card is on screen. Replacement, the 45-second failsafe and keepForDisposition's
 * timer compare against it by identity to tell whether their card is still current. A tag button
 * recolors the chip at once, then sendDisposition runs the network call on a new thread and posts
 * the result back to the card's status line.
 */
package net.renraria.smsblaster

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the incoming-call lead card. Uses a system overlay window when the
 * app may draw over other apps; otherwise it falls back to a notification.
 *
 * The overlay card has a disposition chip at the top, a grid of one-tap tag
 * buttons that send the disposition via [ApiClient.setDisposition], and a
 * dismiss ✕. Tapping a tag recolors the chip and sends the disposition.
 *
 * [show] and [dismiss] post their work to the main thread themselves.
 */
object CallOverlay {

    private const val TAG = "callerid"
    /**
     * Fixed id, so each new caller notification replaces the previous one and dismiss can cancel
     * it without tracking anything else.
     */
    private const val NOTIF_ID = 7012
    private const val CHANNEL_ID = "caller_id"

    /**
     * Every read and write of overlayView happens in runnables posted here or in view callbacks,
     * so the field is only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when no card is on screen; otherwise the exact view added to the window manager,
     * compared with === by the delayed dismiss checks.
     */
    private var overlayView: View? = null

    // Button backgrounds for the disposition tags.
    private val DISPO_SALE = Color.parseColor("#1E3A2A")
    private val DISPO_NOSALE = Color.parseColor("#3A331E")
    private val DISPO_CALLBACK = Color.parseColor("#1E2C3A")
    private val DISPO_DNC = Color.parseColor("#3A1E1E")

    fun canOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Show [info] as an overlay card, or as a notification if overlay perm is missing. */
    fun show(context: Context, info: CallerInfo) {
        // The card, its click handlers and the delayed timers hold the application context rather
        // than whatever context the caller passed.
        val app = context.applicationContext
        main.post {
            if (canOverlay(context)) showOverlay(app, info) else showNotification(app, info)
        }
    }

    /** Dismiss whatever is currently shown (overlay + notification). */
    fun dismiss(context: Context) {
        main.post {
            overlayView?.let {
                // Exceptions are ignored so that removing a view that is already detached cannot
                // crash. overlayView is cleared and the notification cancelled either way.
                try { wm(context).removeView(it) } catch (_: Exception) {}
            }
            overlayView = null
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID)
            } catch (_: Exception) {}
        }
    }

    private fun wm(context: Context): WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Does not cancel the 45-second failsafe from showOverlay, so whichever timer fires first
     * wins: a card shown at 0s and kept at 40s still goes at 45s. When no card is showing, the
     * delayed dismiss is unconditional, so it also cancels the notification and removes any card
     * shown before it fires.
     */
    fun keepForDisposition(context: Context, graceMs: Long = 20_000L) {
        main.post {
            // Re-arm the safety dismiss so the current card lingers for graceMs,
            // unless it has been replaced in the meantime.
            if (overlayView == null) {
                main.postDelayed({ dismiss(context) }, graceMs)
                return@post
            }
            val v = overlayView
            main.postDelayed({ if (overlayView === v) dismiss(context) }, graceMs)
        }
    }

    // ───────── overlay window ─────────

    private fun showOverlay(context: Context, info: CallerInfo) {
        // Any previous card is taken off the window first, so at most one card from this object is
        // attached at a time.
        overlayView?.let { try { wm(context).removeView(it) } catch (_: Exception) {} }

        val card = buildCard(context, info) { dismiss(context) }
        // Not focusable so the dialer beneath keeps input focus; not touch-modal
        // so touches outside the card pass through while its buttons still work.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
            // Negative y moves the centered card up by 40dp.
            y = -dp(context, 40)
        }
        try {
            wm(context).addView(card, lp)
            // overlayView is set only after addView succeeds, so the identity checks always refer
            // to a card that reached the window.
            overlayView = card
            DebugLog.i(TAG, "overlay shown for ${info.phone} (${info.dispositionLabel})")
            // Failsafe: dismiss after 45s if this card is still showing.
            main.postDelayed({ if (overlayView === card) dismiss(context) }, 45_000L)
        } catch (e: Exception) {
            DebugLog.e(TAG, "overlay add failed; falling back to notification", e)
            // A failed addView, for example when permission is revoked between the check and the
            // add, still shows the caller details as a notification.
            showNotification(context, info)
        }
    }

    // ───────── notification fallback ─────────

    private fun showNotification(context: Context, info: CallerInfo) {
        ensureChannel(context)
        // With no name, the formatted number becomes the title, e.g. "(555) 123-4567 — " followed
        // by the disposition label.
        val title = (info.name ?: prettyPhone(info.phone)) + " — " + info.dispositionLabel
        val lines = mutableListOf<String>()
        if (info.name != null) lines += prettyPhone(info.phone)
        info.lastMessage?.let { lines += "Sent: " + truncate(it) }
        info.lastReply?.let { lines += "Reply: " + truncate(it) }
        // Exactly one of this line or the next adds a line, so lines is never empty and the
        // content text always has a first line.
        if (info.known) lines += "Sent ${info.sentCount} · Replies ${info.replyCount}"
        if (!info.known) lines += "No prior contact on record"

        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(title)
            .setContentText(lines.firstOrNull() ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setColor(dispoColor(info))
            .setColorized(true)
            .setOnlyAlertOnce(true)
            .setOngoing(false)
            .build()
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, n)
            DebugLog.i(TAG, "caller-id notification shown for ${info.phone}")
        } catch (e: Exception) {
            DebugLog.e(TAG, "notification failed", e)
        }
    }

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is only created when missing, so importance or other settings the user
        // changed later are left as they are.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "Incoming lead caller ID", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Shows lead info when a call comes in"
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    // ───────── card view ─────────

    private fun buildCard(context: Context, info: CallerInfo, onClose: () -> Unit): View {
        val pad = dp(context, 16)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                cornerRadius = dp(context, 16).toFloat()
                setColor(Color.parseColor("#1A2129"))
                // The border color comes from the disposition at display time. Tapping a tag
                // recolors only the chip, not this border.
                setStroke(dp(context, 2), dispoColor(info))
            }
        }
        val side = dp(context, 12)
        root.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(side, 0, side, 0) }

        // Header row: chip + close ✕
        val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val chip = TextView(context).apply {
            text = info.dispositionLabel.uppercase(Locale.US)
            setTextColor(Color.WHITE)
            textSize = 12f
            setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4))
            background = GradientDrawable().apply {
                cornerRadius = dp(context, 12).toFloat()
                setColor(dispoColor(info))
            }
            // Zero width with weight 1 lets the chip take all remaining width, pushing the ✕ to
            // the right edge.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val close = TextView(context).apply {
            text = "✕"
            setTextColor(Color.parseColor("#8B98A5"))
            textSize = 18f
            setPadding(dp(context, 12), 0, dp(context, 4), 0)
            setOnClickListener { onClose() }
        }
        header.addView(chip)
        header.addView(close)
        root.addView(header)

        // Name + number
        root.addView(TextView(context).apply {
            text = info.name ?: "Unknown number"
            setTextColor(Color.parseColor("#E6EDF3"))
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(context, 10), 0, 0)
        })
        root.addView(TextView(context).apply {
            val meta = StringBuilder(prettyPhone(info.phone))
            if (info.listName != null) meta.append("  ·  ").append(info.listName)
            text = meta.toString()
            setTextColor(Color.parseColor("#8B98A5"))
            textSize = 14f
        })

        if (info.isDnc) {
            root.addView(TextView(context).apply {
                text = "⚠ On Do-Not-Contact list" + (info.dncReason?.let { " ($it)" } ?: "")
                setTextColor(Color.parseColor("#DA3633"))
                textSize = 14f
                setPadding(0, dp(context, 8), 0, 0)
            })
        }

        info.lastMessage?.let { msg ->
            val meta = mutableListOf<String>()
            info.lastMessageCampaign?.let { meta += it }
            // A timestamp of 0 or less is treated as unknown and omitted. A campaign "Spring" sent
            // three minutes ago gives "LAST MESSAGE SENT  ·  Spring  ·  3m ago".
            if (info.lastMessageAt > 0) meta += ago(info.lastMessageAt)
            root.addView(label(context, "LAST MESSAGE SENT" + if (meta.isEmpty()) "" else "  ·  " + meta.joinToString("  ·  ")))
            root.addView(body(context, msg))
        }
        info.lastReply?.let { rep ->
            root.addView(label(context, "THEIR LAST REPLY" + if (info.lastReplyAt > 0) "  ·  " + ago(info.lastReplyAt) else ""))
            root.addView(body(context, rep))
        }

        root.addView(TextView(context).apply {
            text = if (info.known) "Sent ${info.sentCount}  ·  Replies ${info.replyCount}" else "No prior contact on record"
            setTextColor(Color.parseColor("#6E7681"))
            textSize = 12f
            setPadding(0, dp(context, 12), 0, 0)
        })

        // ── disposition buttons ──
        root.addView(label(context, "TAG DISPOSITION"))

        // status line under the buttons ("Saving…", "Tagged…", or failure)
        val status = TextView(context).apply {
            setTextColor(Color.parseColor("#6E7681"))
            textSize = 12f
            visibility = View.GONE
        }

        // code goes to the server, label is shown to the user and color paints the chip. The
        // colors match dispoColor for the same codes. Each tap starts its own request, so repeated
        // taps send several dispositions, and the status shows whichever reply arrives last.
        val pickTag: (String, String, Int) -> Unit = { code, label, color ->
            // Recolor the chip immediately for instant feedback, then post.
            chip.text = label.uppercase(Locale.US)
            (chip.background as? GradientDrawable)?.setColor(color)
            status.visibility = View.VISIBLE
            status.text = "Saving \"$label\"…"
            sendDisposition(context, info.phone, code) { ok ->
                status.text = if (ok) "Tagged: $label ✓" else "Save failed (will not retry)"
            }
        }

        val row1 = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // The left button gets marginEnd and the right gets marginStart, each 4dp, leaving an 8dp
        // gap between two equal-width halves.
        row1.addView(dispoButton(context, "Sale", DISPO_SALE) { pickTag("sale", "Sale", Color.parseColor("#2EA043")) }, half(context, true))
        row1.addView(dispoButton(context, "No sale", DISPO_NOSALE) { pickTag("no_sale", "No sale", Color.parseColor("#D29922")) }, half(context, false))
        root.addView(row1, rowParams(context))

        val row2 = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row2.addView(dispoButton(context, "Call back", DISPO_CALLBACK) { pickTag("callback", "Call back", Color.parseColor("#2F81F7")) }, half(context, true))
        row2.addView(dispoButton(context, "DNC", DISPO_DNC) { pickTag("dnc", "DNC", Color.parseColor("#DA3633")) }, half(context, false))
        root.addView(row2, rowParams(context))

        root.addView(status)

        return root
    }

    private fun dispoButton(context: Context, text: String, bg: Int, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.parseColor("#E6EDF3"))
            // A tint keeps the default button background shape and only changes its color.
            backgroundTintList = ColorStateList.valueOf(bg)
            setPadding(
                dp(context, 8), dp(context, 10),
                dp(context, 8), dp(context, 10)
            )
            setOnClickListener { onClick() }
        }

    private fun half(context: Context, end: Boolean): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            val m = dp(context, 4)
            if (end) marginEnd = m else marginStart = m
        }

    private fun rowParams(context: Context): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(context, 6) }

    /**
     * Sends a disposition on a background thread and reports the result to
     * [done] on the main thread. A failed tag is not retried.
     */
    private fun sendDisposition(context: Context, phone: String, code: String, done: (Boolean) -> Unit) {
        Thread {
            val ok = try {
                // If serverUrl or deviceId is null, the !! throws inside the try, so a missing
                // setting is reported as "Save failed" like any network error.
                ApiClient(Storage.serverUrl!!, Storage.authKey).setDisposition(Storage.deviceId!!, phone, code)
                DebugLog.i(TAG, "disposition $code for $phone")
                true
            } catch (e: Exception) {
                DebugLog.w(TAG, "disposition failed: ${e.message}")
                false
            }
            // done updates views, so it is posted back to the main thread rather than run on this
            // worker thread.
            main.post { done(ok) }
        }.start()
    }

    private fun label(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(Color.parseColor("#8B98A5"))
        textSize = 11f
        letterSpacing = 0.08f
        setPadding(0, dp(context, 12), 0, dp(context, 2))
    }

    private fun body(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(Color.parseColor("#E6EDF3"))
        textSize = 15f
    }

    /**
     * The first matching branch wins, so isDnc forces red whatever the disposition. Unlisted or
     * null dispositions get gray.
     */
    private fun dispoColor(info: CallerInfo): Int = when {
        info.isDnc || info.disposition == "dnc" -> Color.parseColor("#DA3633")
        info.disposition == "sale" -> Color.parseColor("#2EA043")
        info.disposition == "no_sale" -> Color.parseColor("#D29922")
        info.disposition == "callback" -> Color.parseColor("#2F81F7")
        info.disposition == "positive" -> Color.parseColor("#2EA043")
        info.disposition == "negative" -> Color.parseColor("#D29922")
        info.disposition == "who" -> Color.parseColor("#A371F7")
        info.disposition == "replied" -> Color.parseColor("#2F81F7")
        info.disposition == "messaged" -> Color.parseColor("#388BFD")
        else -> Color.parseColor("#6E7681")
    }

    /**
     * Only digits are kept. "+1 555-123-4567" gives 11 digits starting with 1 and becomes "(555)
     * 123-4567". Any other digit count returns the input unchanged.
     */
    private fun prettyPhone(p: String): String {
        val d = p.filter { it.isDigit() }
        return when {
            d.length == 11 && d.startsWith("1") -> "(${d.substring(1, 4)}) ${d.substring(4, 7)}-${d.substring(7)}"
            d.length == 10 -> "(${d.substring(0, 3)}) ${d.substring(3, 6)}-${d.substring(6)}"
            else -> p
        }
    }

    /**
     * A 130-character message keeps its first 120 characters plus "…". Strings of 120 or fewer are
     * returned as is.
     */
    private fun truncate(s: String, n: Int = 120): String =
        if (s.length <= n) s else s.substring(0, n) + "…"

    /**
     * Integer division floors each unit: a difference of 95 minutes (5,700,000 ms) gives "1h ago".
     * A timestamp in the future gives a negative difference and shows "just now". Seven days or
     * more falls through to a month-and-day date in the default time zone.
     */
    private fun ago(ts: Long): String {
        val diff = System.currentTimeMillis() - ts
        return when {
            diff < 60_000L -> "just now"
            diff < 3_600_000L -> "${diff / 60_000}m ago"
            diff < 86_400_000L -> "${diff / 3_600_000}h ago"
            diff < 604_800_000L -> "${diff / 86_400_000}d ago"
            else -> SimpleDateFormat("MMM d", Locale.US).format(Date(ts))
        }
    }

    /**
     * The product is truncated toward zero. At density 2.75, 16dp gives 44 pixels.
     */
    private fun dp(context: Context, v: Int): Int =
        (v * context.resources.displayMetrics.density).toInt()
}
