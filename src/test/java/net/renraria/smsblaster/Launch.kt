package net.renraria.smsblaster

import android.os.Looper
import android.widget.EditText
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceApiStub
import java.io.File

/**
 * The start on this machine, where Robolectric is the Android host; left out of `mvn test` (see
 * README). Runs MainActivity, and the gateway service it starts, for -Dseconds (default 30). With
 * -Dseed=FILE it first starts the device API stand-in with that seed on 127.0.0.1:-Dport (default
 * 8080); else -Dserver names the server. With -Dtoken it fills in the pairing form and taps Pair;
 * halfway through it taps each button named in -Dclick (comma-separated). It prints what the
 * screen shows whenever that changes.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun run() {
        val seed = System.getProperty("seed")
        val server = if (seed == null) System.getProperty("server")
            else DeviceApiStub(JSONObject(File(seed).readText())).start(System.getProperty("port", "8080").toInt())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val token = System.getProperty("token")
        if (server != null && token != null) {
            val (url, code) = views(screen).filterIsInstance<EditText>()
            url.setText(server)
            code.setText(token)
            screen.withText("Pair").performClick()
        }
        val seconds = System.getProperty("seconds", "30").toLong()
        val clicks = System.getProperty("click").orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
        val start = System.currentTimeMillis()
        var shown = ""
        while (System.currentTimeMillis() - start < seconds * 1000) {
            if (System.currentTimeMillis() - start > seconds * 500 && clicks.isNotEmpty()) {
                println("---- tap ${clicks.first()}")
                screen.withText(clicks.removeAt(0).trim()).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app()).nextStartedService?.let { Robolectric.buildService(GatewayService::class.java, it).create().startCommand(0, 1) }
            val text = screenText(screen)
            if (text != shown) println("---- screen at ${(System.currentTimeMillis() - start) / 1000}s\n$text".also { shown = text })
            Thread.sleep(200)
        }
    }
}
