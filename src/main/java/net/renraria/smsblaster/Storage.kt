package net.renraria.smsblaster

import android.content.Context
import android.content.SharedPreferences

/** The app's settings and pairing, kept in SharedPreferences. [init] must run before any other member. */
object Storage {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("smsblaster", Context.MODE_PRIVATE)
    }

    var serverUrl: String?
        get() = prefs.getString("server_url", null)
        set(v) = prefs.edit().putString("server_url", v).apply()

    var authKey: String?
        get() = prefs.getString("auth_key", null)
        set(v) = prefs.edit().putString("auth_key", v).apply()

    var deviceId: String?
        get() = prefs.getString("device_id", null)
        set(v) = prefs.edit().putString("device_id", v).apply()

    var deviceName: String?
        get() = prefs.getString("device_name", null)
        set(v) = prefs.edit().putString("device_name", v).apply()

    var callerIdEnabled: Boolean
        get() = prefs.getBoolean("caller_id", true)
        set(v) = prefs.edit().putBoolean("caller_id", v).apply()

    var debugLogging: Boolean
        get() = prefs.getBoolean("debug_logging", false)
        set(v) = prefs.edit().putBoolean("debug_logging", v).apply()

    fun isPaired(): Boolean = serverUrl != null && deviceId != null && authKey != null

    fun rawString(key: String): String? = prefs.getString(key, null)

    // commit, not apply: the inbound queue must be on disk before its reply counts as captured.
    fun putRawString(key: String, value: String) { prefs.edit().putString(key, value).commit() }
}
