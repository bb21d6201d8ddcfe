package flipboard.toolbox

import android.app.Activity

object AppLifecycle {

    /** The app came to the foreground or went to the background, seen from [activity]. */
    sealed class Event(val activity: Activity) {
        class Foreground(activity: Activity) : Event(activity)
        class Background(activity: Activity) : Event(activity)
    }
}
