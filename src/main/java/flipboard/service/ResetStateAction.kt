package flipboard.service

import java.io.File

class ResetStateAction(private val manager: FlipboardManager) : rx.functions.Action0 {

    override fun call() {
        val flipboardManager = manager
        // The trending-searches watch is registered before the session is cleared.
        flipboardManager.watchFile("trendingSearches.json", TrendingSearchesCallback(flipboardManager))
        manager.clearSession(null)
        try {
            File(manager.context.filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
