/*
 * Runnable that reuses the manager's shared toast, sets the under-construction message on it and
 * shows it.
 */
package flipboard.service

import flipboard.app.R

class UnderConstructionToastRunnable(private val manager: FlipboardManager) : Runnable {
    override fun run() {
        val toast = this.manager.toast.value
        toast.setText(R.string.under_construction_msg)
        toast.show()
    }
}
