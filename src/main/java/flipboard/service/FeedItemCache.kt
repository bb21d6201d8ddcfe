/*
 * Process-wide lookup of feed items by id. Entries can vanish once their id key is no longer
 * strongly held.
 */
package flipboard.service

import flipboard.model.FeedItem

import java.util.WeakHashMap

object FeedItemCache {
    private val cache = WeakHashMap<String, FeedItem>(200)

    @JvmStatic
    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item this id replaced, or null.
        return cache.put(item.id, item)
    }

    @JvmStatic
    operator fun get(itemId: String): FeedItem? {
        return cache[itemId]
    }
}
