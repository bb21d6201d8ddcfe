package flipboard.toolbox.rx

/** A [Subscriber] that overrides only what it needs. */
abstract class SimpleSubscriber<T> : Subscriber<T>() {
    override fun onNext(t: T) = Unit
}
