package net.renraria.smsblaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Incoming SMS -> InboundIntake: the sender's address and the body joined across the message's parts. */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        Storage.init(context)
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isNullOrEmpty()) return
        InboundIntake.offer(parts[0].originatingAddress, parts.joinToString("") { it.messageBody.orEmpty() }, "sms")
    }
}
