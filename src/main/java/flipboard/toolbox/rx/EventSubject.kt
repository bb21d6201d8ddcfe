package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject

/** Hands each emitted event to the current subscribers; safe to emit from any thread. */
class EventSubject<T> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun emit(event: T) = subject.onNext(event)

    fun asObservable(): Observable<T> = subject.asObservable()
}
