package net.renraria.smsblaster

import android.content.Context
import android.content.Intent
import android.provider.Settings

object NotificationAccess {
    fun isEnabled(context: Context): Boolean {
        // The setting is a colon-separated list of listener component names, and it is null when
        // no listener is enabled.
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
        val me = context.packageName
        // Each entry is matched by substring, so any entry that contains this package name counts.
        return flat.split(':').any { it.contains(me) }
    }

    fun openSettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that isn't an Activity.
        context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
