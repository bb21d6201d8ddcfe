package flipboard.util

/** Receives one result. */
interface Callback<T> {
    fun onResult(result: T)
}
