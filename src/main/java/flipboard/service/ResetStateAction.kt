/*
 * Rx action that re-watches trendingSearches.json, clears the session, and deletes the cookies
 * file in the app files directory; a throwing delete only prints its stack trace.
 */
package flipboard.service

import java.io.File

class ResetStateAction(private val manager: FlipboardManager) : rx.functions.Action0 {

    override fun call() {
        manager.watchFile("trendingSearches.json", TrendingSearchesCallback(manager))
        manager.clearSession(null)
        try {
            File(manager.context.filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
