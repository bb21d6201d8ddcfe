package flipboard.app.flipping

import rx.functions.Action1

/** Settings of page flipping. */
object FlipConfig {
    /** Told when a flip runs out of memory. */
    @JvmStatic
    var outOfMemoryHandler: Action1<OutOfMemoryError>? = null

    /** Whether the bitmaps of a flip are let go as soon as the flip starts. */
    @JvmStatic
    var unloadFlippingBitmaps = false
}
