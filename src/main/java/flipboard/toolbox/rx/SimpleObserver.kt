package flipboard.toolbox.rx

import flipboard.util.Log
import rx.Observer

/** An Observer that overrides only what it needs; errors it does not handle are logged. */
abstract class SimpleObserver<T> : Observer<T> {
    override fun onNext(t: T) = Unit

    override fun onCompleted() = Unit

    override fun onError(e: Throwable) = Log.main.warning("%s: %-E", javaClass.name, e)
}
