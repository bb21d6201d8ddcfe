package flipboard.util

import android.app.Application
import android.content.pm.ApplicationInfo
import flipboard.service.FlipboardManager

/** Sets up the app's logs. */
object Logger {
    @JvmField
    val main: Log = Log.main

    private var debuggable = false

    /** Writes debug lines when the app is debuggable. */
    @JvmStatic
    fun init(app: Application) {
        debuggable = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        Log.minLevel = if (debuggable) android.util.Log.DEBUG else android.util.Log.INFO
    }

    /** Applies the user's setting: "debug_logging" turns debug lines on. */
    @JvmStatic
    fun configure() {
        val prefs = FlipboardManager.getSharedPrefs()
        Log.minLevel = if (prefs.getBoolean("debug_logging", debuggable)) android.util.Log.DEBUG else android.util.Log.INFO
    }
}
