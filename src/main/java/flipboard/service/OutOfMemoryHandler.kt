/*
 * Rx action for OutOfMemoryError: clears memory caches first, then reports the error instead of
 * rethrowing it.
 */
package flipboard.service

import flipboard.util.CacheUtil
import flipboard.util.ExceptionReporter

object OutOfMemoryHandler : rx.functions.Action1<OutOfMemoryError> {

    override fun call(error: OutOfMemoryError) {
        CacheUtil.clearMemory()
        ExceptionReporter.report(error, "Trying to avoid crash")
    }
}
