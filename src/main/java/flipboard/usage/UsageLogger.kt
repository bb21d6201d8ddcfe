package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

object UsageLogger {

    /** Submits an app event with [name] as its target_id, as [UsageTracker.track]. */
    @JvmStatic
    fun log(action: UsageEvent.EventAction, name: String) = UsageTracker.track(action, name)
}
