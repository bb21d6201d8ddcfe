/*
 * Callback that finishes each SectionActivity it is handed, as after a relogin.
 */
package flipboard.service

import flipboard.activities.SectionActivity
import flipboard.util.Callback

internal object FinishSectionCallback : Callback<SectionActivity> {

    override fun onResult(activity: SectionActivity) {
        activity.finish()
    }
}
