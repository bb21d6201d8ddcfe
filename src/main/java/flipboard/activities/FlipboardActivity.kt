package flipboard.activities

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.SparseArray
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.ClearActivityRunnable
import flipboard.service.FlipboardManager
import flipboard.util.Callback
import flipboard.util.Log

/**
 * Base of the app's screens: keeps the list of live activities, the resumed state and the
 * listeners of activities launched for a result.
 */
open class FlipboardActivity : AppCompatActivity() {

    /** True between onResume and onPause. */
    @JvmField
    var active = false

    private val resultListeners = SparseArray<ActivityResultListener>()

    interface ActivityResultListener {
        fun onActivityResult(resultCode: Int, data: Intent?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onResume() {
        super.onResume()
        active = true
        FlipboardManager.instance.setCurrentActivity(this)
    }

    override fun onPause() {
        active = false
        FlipboardManager.instance.post(ClearActivityRunnable(FlipboardManager.instance))
        super.onPause()
    }

    override fun onDestroy() {
        activities.remove(this)
        super.onDestroy()
    }

    fun getToolbar(): FLToolbar? = findViewById(R.id.toolbar)

    /** The screen this one was opened from, or this screen's class name. */
    fun navFrom(): String = intent?.getStringExtra(EXTRA_NAV_FROM) ?: javaClass.simpleName

    /** Dismisses a dialog unless it is gone already or the window is no longer attached. */
    fun dismissSafely(dialog: Dialog) {
        if (dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                log.warning("dismiss failed: %-E", e)
            }
        }
    }

    /** Starts the intent and hands its result to the listener. */
    fun launchForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        resultListeners.put(requestCode, listener)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listener = resultListeners.get(requestCode) ?: return
        resultListeners.remove(requestCode)
        listener.onActivityResult(resultCode, data)
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmField
        val log: Log = Log.getLog("activities")

        private val activities = ArrayList<FlipboardActivity>()

        @JvmStatic
        fun <T> forEachActivity(cls: Class<T>, callback: Callback<T>) {
            for (activity in ArrayList(activities)) {
                if (cls.isInstance(activity)) {
                    callback.onResult(cls.cast(activity))
                }
            }
        }

        /** Live activities that are not finishing. */
        @JvmStatic
        fun activityCount(): Int = activities.count { !it.isFinishing }
    }
}
