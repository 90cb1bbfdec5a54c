package net.renraria.smsblaster

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import stubs.DeviceApiStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * 4000 bytes cycling through 0..250, so a truncated or reordered download fails the array
     * comparison.
     */
    private val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(4000) { (it % 251).toByte() }) }
    private var stub: DeviceApiStub? = null

    @After fun stop() { stub?.stop() }

    /** The paired screen against a stand-in that publishes [version], after a tap on Check for update. */
    private fun checkWith(version: String, down: Boolean = false) = run {
        val s = DeviceApiStub(JSONObject("""{"tokens": ["T1"], "app": {"version": "$version", "apk": "${apk.path}"}}"""))
        pairWith(s.start())
        // With down the server is stopped right after pairing, so the stored URL points at a
        // closed port; otherwise it is kept in stub so stop can close it after the test.
        if (down) s.stop() else stub = s
        Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            .also { it.withText("Check for update").performClick() }
    }

    @Test
    fun newerVersionIsInstalledThroughACommittedSession() {
        val screen = checkWith("1.1")
        waitFor("the install") { screenText(screen).contains("Installing version 1.1…") }
        assertArrayEquals(apk.readBytes(), File(app().cacheDir, "update.apk").readBytes())

        val installer = app().packageManager.packageInstaller
        // The test expects exactly one session, the one the app opened for the install.
        val session = Shadow.extract<ShadowPackageInstaller.ShadowSession>(installer.openSession(installer.allSessions.single().sessionId))
        // The shadow keeps the IntentSender handed to commit in a private field, so it is read by
        // reflection; sending to it imitates the system reporting the session's status.
        val committedTo = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.get(session) as IntentSender
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        committedTo.sendIntent(app(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        waitFor("the confirm screen") { shadowOf(app()).nextStartedActivity?.action == confirm.action }
    }

    @Test
    fun installedVersionOpensNoSessionAndAnUnreachableServerShowsTheError() {
        // The test expects "1.0" to count as the installed version, so the check reports up to
        // date and installs nothing.
        val screen = checkWith("1.0")
        waitFor("up to date") { screenText(screen).contains("Up to date") }
        assertTrue(app().packageManager.packageInstaller.allSessions.isEmpty())

        // A second activity against a stopped server; stub still holds the first, running server,
        // so the After method closes that one.
        val offline = checkWith("1.1", down = true)
        waitFor("the error") { screenText(offline).contains("Update failed: Connection refused") }
        assertTrue(app().packageManager.packageInstaller.allSessions.isEmpty())
    }
}
