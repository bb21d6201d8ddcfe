package flipboard.service

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.StringFormat
import flipboard.toolbox.StringUtil
import flipboard.util.Log

/**
 * Merges fetched commentary into the matching cached feed items and retries failed fetches.
 */
class CommentaryRetryCallback(private val manager: FlipboardManager, private val feedItems: HashMap<String, FeedItem>, private val requestedItems: ArrayList<*>) : FlapClient.Callback {
    private val next: FlapClient.Callback? = null
    private var retryCount: Int = 0       // This count is used to limit the number of times we retry in a row

    override fun onSuccess(response: Any?) {
        val result = response as CommentaryResult?
        if (result?.items != null) {
            for (commentaryResultItem in result.items!!) {
                // Now get that item from our cache
                val fi = feedItems[commentaryResultItem.id]
                if (fi == null) {
                    manager.logger.warn("Null item for %s", commentaryResultItem.id)
                } else {
                    // Keep old twitter entries that are missing from the new commentary
                    if (fi.commentary.commentary != null && commentaryResultItem != null && commentaryResultItem.commentary != null) {
                        val oldC = fi.commentary.commentary
                        val newC = commentaryResultItem.commentary
                        // New entries come first. Old twitter entries whose text matches no new
                        // entry are appended, each adding one to commentCount: 3 new entries plus
                        // 1 unmatched old tweet give 4 entries and commentCount + 1.
                        val mergedList = ArrayList<Commentary>()
                        mergedList.addAll(newC)

                        for (oldCR in oldC) {
                            if ("twitter" == oldCR.service) {
                                var newMatch = false
                                for (newCR in newC) {
                                    // Empty texts never match, so an old tweet with empty text is
                                    // always kept.
                                    if (!StringUtil.isEmpty(oldCR.text) && !StringUtil.isEmpty(newCR.text) && oldCR.text == newCR.text) {
                                        newMatch = true
                                        break
                                    }
                                }

                                // If we don't find an existing entry add this one to our new list
                                if (!newMatch) {
                                    // Add the old twitter entry into the merged list
                                    mergedList.add(oldCR)

                                    // Increment the comment count for the added entry
                                    commentaryResultItem.commentCount++
                                }
                            }
                        }

                        // Update the commentary
                        commentaryResultItem.commentary = mergedList
                    }

                    // Runs even when no merge happened, replacing the item's commentary with the
                    // fetched one.
                    fi.setNewCommentary(commentaryResultItem)
                }
            }
        }
        next?.onSuccess(result)
    }

    override fun onError(errorMessage: String) {
        Log.main.warn("Failed to get commentary: %s", errorMessage)

        // Retry at most twice in a row
        retryCount += 1
        // retryCount is raised before the check, so the first and second errors schedule a retry
        // while connected, and from the third on none is scheduled; offline, nothing is retried.
        if (retryCount <= 2 && manager.connectivity.isConnected()) {
            // Retry by delaying a few secs
            Log.main.info("    retrying...")
            // This same callback is passed back so that retries share retryCount; after 2000 ms
            // the fetch restarts with the original request list.
            FlipboardManager.runDelayed(2000) { manager.commentaryFetcher.fetch(manager.account, requestedItems, this@CommentaryRetryCallback) }
        }
        // Send out this error regardless
        next?.onError(StringFormat.format("%s;retrying:%s", errorMessage, retryCount <= 2))
    }
}
