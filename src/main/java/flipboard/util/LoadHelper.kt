package flipboard.util

import flipboard.app.flipping.FlipConfig

object LoadHelper {

    /**
     * Frees memory while flipping: the memory cache shrinks to half its capacity, or is emptied
     * when [FlipConfig.unloadFlippingBitmaps] is set. [onForeground] gives the capacity back.
     */
    @JvmStatic
    fun trimMemory() {
        if (FlipConfig.unloadFlippingBitmaps) CacheUtil.clearMemory()
        CacheUtil.memoryCache.resize(CacheUtil.MEMORY_CACHE_BYTES / 2)
    }

    @JvmStatic
    fun onForeground() = CacheUtil.memoryCache.resize(CacheUtil.MEMORY_CACHE_BYTES)
}
