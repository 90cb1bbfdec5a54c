package net.renraria.smsblaster

import android.app.Notification
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Offers the notifications that the default SMS app posts to InboundIntake: the title as the
 * sender, the text as the body. Every other package is ignored.
 */
class ReplyListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        Storage.init(this)
        if (sbn.packageName != Telephony.Sms.getDefaultSmsPackage(this)) return
        val extras = sbn.notification.extras
        InboundIntake.offer(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(), "notification")
    }
}
