package flipboard.toolbox.lifecycle

import com.trello.rxlifecycle.android.FragmentEvent
import rx.Observable

/** Publishes the lifecycle events of a fragment. */
interface LifecycleEventSource {
    fun lifecycleEvents(): Observable<FragmentEvent>
}
