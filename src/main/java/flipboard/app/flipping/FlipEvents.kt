/*
 * Broadcasts page-flip steps: emit wraps an event code in an Event and pushes it to one shared
 * subject, which events hands to subscribers.
 */
package flipboard.app.flipping

import flipboard.toolbox.rx.EventSubject
import rx.Observable

/** Publishes the steps of page flips. */
object FlipEvents {
    private val subject = EventSubject<FlipTransitions.Event>()

    @JvmStatic
    fun events(): Observable<FlipTransitions.Event> = subject.asObservable()

    @JvmStatic
    fun emit(eventCode: FlipTransitions.EventCode) = subject.emit(FlipTransitions.Event(eventCode))
}
