package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.AppLifecycle
import flipboard.toolbox.AppStateHelper

/**
 * Counts the started screens: the first to start brings the app to the foreground, the last to
 * stop sends it to the background (and ends the first launch). A screen stopped to be made again
 * for a new configuration (a rotation) does neither.
 */
class AppLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private var changingConfigurations = false

    override fun onActivityStarted(activity: Activity) {
        if (activity is FlipboardActivity) {
            if (FlipboardManager.instance.startedActivities++ == 0 && !changingConfigurations) {
                AppStateHelper.emit(AppLifecycle.Event.Foreground(activity))
            }
            changingConfigurations = false
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val manager = FlipboardManager.instance
        if (activity is FlipboardActivity && --manager.startedActivities == 0) {
            changingConfigurations = activity.isChangingConfigurations
            if (changingConfigurations) return
            manager.getStatePreferences().edit().putBoolean(FlipboardManager.FIRST_LAUNCH_DONE, true).apply()
            AppStateHelper.emit(AppLifecycle.Event.Background(activity))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
