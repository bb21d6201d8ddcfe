package flipboard.util

import android.util.LruCache

object CacheUtil {
    /** Capacity of [memoryCache] in bytes: an eighth of the heap, at most 32 MiB. */
    @JvmField
    val MEMORY_CACHE_BYTES = (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(32L shl 20).toInt()

    /** Image bytes by URL, kept in memory. */
    @JvmField
    val memoryCache: LruCache<String, ByteArray> = object : LruCache<String, ByteArray>(MEMORY_CACHE_BYTES) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    @JvmStatic
    fun clearMemory() = memoryCache.evictAll()
}
