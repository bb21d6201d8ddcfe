/*
 * Callback for a commentary request. It matches each returned item by id against the given
 * feed-item map and sets that item's activity with an expiry based on the request time.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

/**
 * Applies fetched commentary activity to the matching cached feed items.
 */
class CommentaryCallback(private val manager: FlipboardManager, private val feedItems: HashMap<String, FeedItem>, private val requestTime: Long) : FlapClient.Callback {
    private val next: FlapClient.Callback? = null

    override fun onSuccess(response: Any?) {
        val result = response as CommentaryResult?
        next?.onSuccess(result)

        // A null response or a null item list is only logged at debug level, and nothing is
        // updated.
        if (result?.items != null) {
            manager.logger.debug("result %s", result.items)

            for (commentaryResultItem in result.items!!) {
                // Now get that item from our cache and update its commentary
                val feedItem = feedItems[commentaryResultItem.id]
                // Ids not in the map are logged and skipped, and the other items are still
                // applied.
                if (feedItem == null) {
                    manager.logger.warn("Null item for %s", commentaryResultItem.id)
                } else {
                    // Expiry is the request time plus the ttl scaled by 1000. For example,
                    // requestTime 10000 with ttl 60 gives 70000.
                    feedItem.setActivity(commentaryResultItem, requestTime + commentaryResultItem.ttl * 1000L)
                }
            }
        } else {
            manager.logger.debug("invalid result")
        }
    }

    override fun onError(errorMessage: String) {
        next?.onError(errorMessage)

        // Errors are only logged, and no cached item changes.
        manager.logger.error("Failed to get commentary: %s", errorMessage)
    }
}
