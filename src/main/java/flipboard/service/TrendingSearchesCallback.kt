/*
 * Listener for the watched trending-searches file. Content is parsed into the manager's
 * trendingSearches, and a null parse becomes an empty list. Load and remote errors are only logged
 * and leave the current list in place.
 */
package flipboard.service

import flipboard.json.JsonUtil

class TrendingSearchesCallback internal constructor(private val manager: FlipboardManager) : WatchedFile.WatchedFileListener {

    override fun onContent(name: String, data: ByteArray, fromNetwork: Boolean) {
        val searches = JsonUtil.fromJson(data, TrendingSearchesTypeToken()) ?: emptyList()
        manager.trendingSearches = searches
    }

    override fun onError(msg: String) {
        manager.log.warning("fail loading trendingSearches: %s", msg)
    }

    override fun onRemoteError(msg: String) {
        manager.log.warning("fail loading trendingSearches, maintenance: %s", msg)
    }
}
