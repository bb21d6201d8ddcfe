package flipboard.gui.dialog

import flipboard.activities.FlipboardActivity

/**
 * A horizontal progress bar from 0 to 100 with a message.
 */
class ProgressDialog(activity: FlipboardActivity, message: String) : android.app.ProgressDialog(activity) {

    init {
        setProgressStyle(STYLE_HORIZONTAL)
        max = 100
        setMessage(message)
    }
}
