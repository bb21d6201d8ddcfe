package flipboard.app.flipping

object FlipTransitions {

    enum class EventCode { FLIP_STARTED, FLIP_FINISHED }

    /** A step of a page flip. */
    class Event(@JvmField val eventCode: EventCode)
}
