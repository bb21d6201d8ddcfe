/*
 * Passes AppLifecycle events from callers of emit to the current subscribers of stateChanges;
 * events emitted before someone subscribes are not replayed to them.
 */
package flipboard.toolbox

import flipboard.toolbox.rx.EventSubject
import rx.Observable

/** Publishes the app's foreground/background changes. */
object AppStateHelper {
    private val events = EventSubject<AppLifecycle.Event>()

    @JvmStatic
    fun stateChanges(): Observable<AppLifecycle.Event> = events.asObservable()

    @JvmStatic
    fun emit(event: AppLifecycle.Event) = events.emit(event)
}
