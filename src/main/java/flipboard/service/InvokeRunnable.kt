package flipboard.service

/**
 * Wraps a Kotlin function as a Runnable that calls it on each run.
 */
class InvokeRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
