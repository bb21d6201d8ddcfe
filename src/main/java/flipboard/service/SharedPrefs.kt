package flipboard.service

import android.content.SharedPreferences

/** The app's preferences: the same store as [FlipboardManager.getSharedPrefs]. */
object SharedPrefs {
    @JvmStatic
    fun get(): SharedPreferences = FlipboardManager.getSharedPrefs()
}
