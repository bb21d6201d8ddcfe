/*
 * Runnable that, when run, sets the manager's current activity to null.
 */
package flipboard.service

internal class ClearActivityRunnable(private val manager: FlipboardManager) : Runnable {

    override fun run() {
        manager.setCurrentActivity(null)
    }
}
