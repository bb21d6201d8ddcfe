package flipboard.service

import flipboard.model.FeedItem

object FeedItemUrls {
    /** The item's own page, or (for offline reading, or without one) the server's detail page of it. */
    @JvmStatic
    fun getDetailUrl(item: FeedItem, offline: Boolean): String =
        item.sourceURL?.takeUnless { offline } ?: "${FlipboardManager.instance.serverBaseUrl()}detail/${item.id}.html"
}
