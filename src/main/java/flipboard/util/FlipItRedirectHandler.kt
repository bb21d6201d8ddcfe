package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.LengthenURLResponse

/**
 * Opens the address a Play Store referral names.
 */
object FlipItRedirectHandler {

    /** A response is valid when its result is an address (with a scheme). */
    fun isValid(response: LengthenURLResponse?): Boolean = response?.result?.let { Uri.parse(it.trim()).scheme } != null

    /** Views the address; without an app for it, the TOC opens instead. */
    fun handle(activity: Activity, url: String?, navFrom: String, extras: Any?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: "")).putExtra(FlipboardActivity.EXTRA_NAV_FROM, navFrom)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(IntentHelper.createTocIntent(activity).putExtra(FlipboardActivity.EXTRA_NAV_FROM, navFrom))
        }
    }
}
