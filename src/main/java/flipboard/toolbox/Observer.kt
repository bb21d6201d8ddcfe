package flipboard.toolbox

/** Told a result: who sent it, what happened, and an extra value. */
interface Observer<E, M, A> {
    fun result(e: E, m: M, a: A)
}
