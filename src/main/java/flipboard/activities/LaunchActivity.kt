/*
 * Launcher entry point that records start-up timings, fixes the screen orientation, forwards
 * widget launches, then routes to a home screen and finishes itself so it never stays in the back
 * stack. On first launch, a stored referral JSON is parsed. When FlipItRedirectHandler accepts it,
 * the referral goes to that handler instead of the home screen. On later launches, createIntent
 * picks the home activity from the configured home page type.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.gui.board.HomeCarouselActivity
import flipboard.json.JsonParser
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.FlipItRedirectHandler
import flipboard.util.IntentHelper
import flipboard.util.Logger
import flipboard.widget.FlipboardWidgetManager

class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AppStartTrace hooks run before super so the recorded times include the framework's
        // own work in each callback.
        AppStartTrace.setLauncherActivityOnCreateTime(javaClass.canonicalName)
        super.onCreate(savedInstanceState)
        // When this activity is launched into an existing task, finishing right away returns the
        // user to that task instead of stacking a new home screen.
        if (!isTaskRoot) {
            finish()
            return
        }
        // Portrait is forced only on screens that are not large and only when the
        // always_allow_rotation pref is off; otherwise the user's rotation setting applies.
        if (!FlipboardManager.instance.isLargeScreen() && !FlipboardManager.getSharedPrefs().getBoolean("always_allow_rotation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
        }
        if (intent.getStringExtra("launch_from") == "widget") {
            FlipboardWidgetManager.handleWidgetLaunch(intent, null, null, null)
        }
        if (FlipboardManager.isFirstLaunch()) {
            val referralPrefKey = "key_playstore_flipit_redirect"
            val result = FlipboardManager.getSharedPrefs().getString(referralPrefKey, null)
            var lengthenURLResponse: LengthenURLResponse? = null
            if (result != null && !result.isBlank()) {
                Logger.main.info("LaunchActivity has a playstore referral")
                lengthenURLResponse = JsonParser.fromJson(result, LengthenURLResponse::class.java)
            }
            if (FlipItRedirectHandler.isValid(lengthenURLResponse)) {
                Logger.main.info("LaunchActivity handling flipit referral")
                FlipItRedirectHandler.handle(this, lengthenURLResponse!!.result, "firstlaunch", null)
                // The referral pref is removed only after a successful hand-off, so it is consumed
                // once. The other branch leaves it in place.
                FlipboardManager.getSharedPrefs().edit().remove(referralPrefKey).apply()
            } else {
                Logger.main.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                val tocIntent = IntentHelper.createTocIntent(this)
                tocIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // Every first launch without a valid redirect sets referralExtra to true on the
                // TOC intent, whether or not a referral was stored.
                tocIntent.putExtra(referralExtra, true)
                startActivity(tocIntent)
            }
        } else {
            startActivity(LaunchActivity.createIntent(this))
        }
        finish()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(javaClass.canonicalName)
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(javaClass.canonicalName)
        super.onStart()
    }

    companion object {

        @JvmField
        var referralExtra = "subscribe_to_play_store_referral"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            // HOME_CAROUSEL sends the user to HomeCarouselActivity tagged "startup"; any other
            // home page type opens TOCActivity.
            if (FlipboardManager.instance.getHomePageType() == FlipboardManager.HomePageType.HOME_CAROUSEL) {
                return HomeCarouselActivity.createIntent(context, "startup", null)
            } else {
                return Intent(context, TOCActivity::class.java)
            }
        }
    }
}
