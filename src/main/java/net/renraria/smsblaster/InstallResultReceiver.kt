package net.renraria.smsblaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives PackageInstaller session results. It either opens the user confirmation screen or logs
 * the outcome.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // DebugLog reads Storage, which a process started for this broadcast has not initialized.
        Storage.init(context)
        // -999 stands for an absent status and falls into the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Launch the system confirm-install sheet.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver's context is not an activity, so NEW_TASK is required to start one.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                confirm?.let { context.startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> DebugLog.i(TAG, "install succeeded")
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                DebugLog.w(TAG, "install result: ${msg ?: "failed"}")
            }
        }
    }

    companion object {
        const val ACTION = "net.renraria.smsblaster.INSTALL_RESULT"
        private const val TAG = "update"
    }
}
