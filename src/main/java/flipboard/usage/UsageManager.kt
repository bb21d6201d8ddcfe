/*
 * Collects submitted UsageEvents in a bounded queue that is guarded by its own lock, and hands
 * readers a snapshot copy through events.
 */
package flipboard.usage

import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log

/** Receives submitted usage events and keeps the latest [MAX_EVENTS] of them. */
class UsageManager {
    private val submitted = ArrayDeque<UsageEvent>()

    val events: List<UsageEvent>
        get() = synchronized(submitted) { submitted.toList() }

    fun submit(event: UsageEvent) {
        synchronized(submitted) {
            submitted.addLast(event)
            // The oldest event is dropped once the queue is over MAX_EVENTS, so the 501st submit
            // removes the first.
            if (submitted.size > MAX_EVENTS) submitted.removeFirst()
        }
        log.debug("usage event %s", event)
    }

    companion object {
        const val MAX_EVENTS = 500
        private val log = Log.getLog("usage")

        @JvmStatic
        val instance = UsageManager()
    }
}
