package flipboard.toolbox.rx

import rx.Observer

/**
 * Subscribes to an observable only to make it run: drops its items, completion and errors.
 * Not generic, so `observable.subscribe(ObserverAdapter())` fits an `Observable<*>` too.
 */
open class ObserverAdapter : Observer<Any?> {
    override fun onNext(t: Any?) = Unit

    override fun onCompleted() = Unit

    override fun onError(e: Throwable) = Unit
}
