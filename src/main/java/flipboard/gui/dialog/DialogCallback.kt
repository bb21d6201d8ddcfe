package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * Told what the user did with an AlertDialogFragment; each action does nothing unless overridden.
 */
open class DialogCallback {
    open fun onCancel(dialog: DialogFragment) {}
    open fun doPositiveClickAction(dialog: DialogFragment) {}
    open fun doNegativeClickAction(dialog: DialogFragment) {}
}
