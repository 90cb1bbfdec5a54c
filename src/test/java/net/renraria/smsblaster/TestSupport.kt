/*
 * Gives the Robolectric tests their shared steps: pairWith pairs through ApiClient and writes the
 * returned id, key and name into Storage, so an activity built afterwards starts already paired;
 * waitFor polls a condition while draining the main looper; screenText, views and withText walk a
 * view tree to read or find what it shows.
 */
package net.renraria.smsblaster

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: a pairing as the main screen saves it, waiting with the main looper run, and screen text. */

fun app() = RuntimeEnvironment.getApplication()

/** Pairs with the stand-in at [url] and saves the pairing as MainActivity does. */
fun pairWith(url: String, token: String = "T1") {
    Storage.init(app())
    val (id, key, name) = ApiClient(url, null).pair(token)
    Storage.serverUrl = url; Storage.deviceId = id; Storage.authKey = key; Storage.deviceName = name
}

/** Runs the main looper until [done] holds; fails after 15 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // Running the queued main-looper tasks lets results posted back to the UI thread land
        // before done is checked again, and the sleep gives background threads time to progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** What [v] shows, a line a view. */
fun screenText(v: View): String = when (v) {
    is ViewGroup -> (0 until v.childCount).map { screenText(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
    is CompoundButton -> "${v.text} [${if (v.isChecked) "on" else "off"}]"
    is EditText -> "${v.hint}: ${v.text}"
    is TextView -> v.text.toString()
    else -> ""
}

/**
 * Pre-order: the root comes first, then each child's subtree in child order.
 */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/**
 * The match is exact on the whole text and includes buttons, which are TextViews; first throws
 * NoSuchElementException when nothing matches.
 */
fun View.withText(text: String): TextView = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }
