package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

object UsageTracker {

    /** Submits an app event with [name] as its target_id. */
    @JvmStatic
    fun track(action: UsageEvent.EventAction, name: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.target_id, name)
            .submit()
    }
}
