/*
 * The set methods only record resource ids in the arguments bundle, which the framework keeps
 * across the fragment being made again; onCreateDialog later reads them and adds just the parts
 * that were set, sending button taps and cancel to the callback.
 */
package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment

/** An alert whose texts are string resources, kept in the arguments; its callback is told what the user does. */
class AlertDialogFragment : DialogFragment() {

    var callback: DialogCallback? = null

    fun setTitle(resId: Int) = put("title", resId)

    fun setMessage(resId: Int) = put("message", resId)

    fun setPositiveButton(resId: Int) = put("positive", resId)

    fun setNegativeButton(resId: Int) = put("negative", resId)

    private fun put(key: String, resId: Int) {
        // Creates the bundle on first use, so the setters may be called in any order before the
        // dialog is shown.
        arguments = (arguments ?: Bundle()).apply { putInt(key, resId) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(activity)
        // getInt gives 0 for an id never set, so 0 means that part is left out.
        args.getInt("title").let { if (it != 0) builder.setTitle(it) }
        args.getInt("message").let { if (it != 0) builder.setMessage(it) }
        args.getInt("positive").let {
            if (it != 0) builder.setPositiveButton(it) { _, _ -> callback?.doPositiveClickAction(this) }
        }
        args.getInt("negative").let {
            if (it != 0) builder.setNegativeButton(it) { _, _ -> callback?.doNegativeClickAction(this) }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel(this)
    }
}
