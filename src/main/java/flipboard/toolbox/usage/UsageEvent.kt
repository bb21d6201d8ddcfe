package flipboard.toolbox.usage

import flipboard.usage.UsageManager
import rx.functions.Func0

/** One usage event: an action in a category with named values, handed to the usage manager by [submit]. */
class UsageEvent private constructor(val action: EventAction, val category: EventCategory) {
    private val data = LinkedHashMap<String, Any?>()

    val values: Map<String, Any?>
        get() = synchronized(data) { LinkedHashMap(data) }

    /** Sets the value named [key] (a [CommonEventData] or a String). */
    fun set(key: Any, value: Any?): UsageEvent {
        synchronized(data) { data[key.toString()] = value }
        return this
    }

    fun submit() = getUsageManager.call().submit(this)

    override fun toString() = "$category.$action $values"

    enum class EventAction { enter, exit, unwanted }

    enum class EventCategory { app, widget }

    enum class CommonEventData { target_id, nav_from, time_spent, type }

    companion object {
        /** Where submitted events go. */
        @JvmField
        var getUsageManager: Func0<UsageManager> = Func0 { UsageManager.instance }

        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
