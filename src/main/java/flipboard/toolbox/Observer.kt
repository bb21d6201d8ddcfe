package flipboard.toolbox

/** Told a result: who sent it, what happened, and an extra value. */
interface Observer<E, M, A> {
    fun result(sender: E, result: M, extra: A)
}
