/*
 * Sends a retweet request through the flap client on the io scheduler and handles the answer on
 * the main thread. Success is logged; otherwise the user sees the server's error message, or a
 * generic retry message.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toasts
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import rx.android.schedulers.AndroidSchedulers

object SocialActions {
    /** Asks the server to retweet [item]; a failure is shown to the user. */
    @JvmStatic
    fun retweet(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String) {
        ObservableUtil.applySchedulers(FlipboardManager.instance.getFlapClient().retweet(item.id)).observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Only a Boolean true under "success" counts as success; a missing key or any other
            // value takes the error path.
            if (it["success"] == true) Log.main.info("retweeted %s in %s from %s", item.id, section?.id, navFrom)
            else Toasts.showError(activity, it["errormessage"] as? String ?: activity.getString(R.string.please_try_again_later))
        }, {
            // An error emitted by the observable carries no server text, so the generic string is
            // always shown.
            Toasts.showError(activity, activity.getString(R.string.please_try_again_later))
        })
    }
}
