/*
 * Rx predicate that lets through only flip transition events whose code is FLIP_STARTED.
 */
package flipboard.service

import flipboard.app.flipping.FlipTransitions

object FlipStartedFilter : rx.functions.Func1<FlipTransitions.Event, Boolean> {

    override fun call(event: FlipTransitions.Event): Boolean {
        return event.eventCode == FlipTransitions.EventCode.FLIP_STARTED
    }
}
