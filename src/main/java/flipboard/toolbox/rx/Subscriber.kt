package flipboard.toolbox.rx

import flipboard.util.Log

/** An rx Subscriber that only needs onNext: completion is ignored and errors are logged. */
abstract class Subscriber<T> : rx.Subscriber<T>() {
    override fun onCompleted() = Unit

    override fun onError(e: Throwable) = Log.main.warning("%s: %-E", javaClass.name, e)
}
