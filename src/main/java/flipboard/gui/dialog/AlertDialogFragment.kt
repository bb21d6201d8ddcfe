package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

/** An alert whose texts are string resources, kept in the arguments. */
class AlertDialogFragment : DialogFragment() {

    fun setTitle(resId: Int) = put("title", resId)

    fun setMessage(resId: Int) = put("message", resId)

    fun setPositiveButton(resId: Int) = put("positive", resId)

    private fun put(key: String, resId: Int) {
        arguments = (arguments ?: Bundle()).apply { putInt(key, resId) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(activity)
        args.getInt("title").let { if (it != 0) builder.setTitle(it) }
        args.getInt("message").let { if (it != 0) builder.setMessage(it) }
        args.getInt("positive").let {
            if (it != 0) builder.setPositiveButton(it, null)
        }
        return builder.create()
    }
}
