/*
 * Reacts to app lifecycle events. On foreground it records a breadcrumb, resumes networking,
 * refreshes the user and magazines and starts a sync. On background it schedules RefreshAction
 * after a delay, pauses audio, and submits an exit usage event with time spent. It also saves user
 * state when no activities remain. foregroundStartTime, set on foreground and read on background,
 * links the two paths. Both branches cast the event's activity to FlipboardActivity.
 */
package flipboard.service

import android.os.SystemClock
import flipboard.activities.FlipboardActivity
import flipboard.io.SyncManager
import flipboard.toolbox.AppLifecycle
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.CacheUtil
import flipboard.util.LoadHelper
import flipboard.util.Log
import java.util.concurrent.TimeUnit

class ForegroundBackgroundListener(private val manager: FlipboardManager) : rx.functions.Action1<AppLifecycle.Event> {

    override fun call(fgBg: AppLifecycle.Event) {
        if (fgBg is AppLifecycle.Event.Foreground) {
            manager.telemetry.breadcrumbs.add(if (manager.currentSection != null) "fg_" + manager.currentSection else "fg")
            val activity = fgBg.activity as FlipboardActivity
            val navFrom = activity.navFrom()
            manager.networkManager().resume()
            // The advertising-id task is posted only while the manager has not marked its
            // foreground sync as done.
            if (!manager.foregroundSyncDone) {
                FlipboardManager.post(AdvertisingIdTracker(manager, navFrom))
            }
            manager.foregroundStartTime = SystemClock.elapsedRealtime()
            LoadHelper.onForeground()
            manager.user().onForeground()
            val now = SystemClock.elapsedRealtime()
            // MagazineFetchInterval is in seconds: with a value of 600, magazines refresh only if
            // more than 600000 ms have passed since lastMagazineFetch.
            if (now - manager.lastMagazineFetch > AppConfig.get().MagazineFetchInterval * 1000L) {
                manager.user().refreshMagazines()
                manager.lastMagazineFetch = now
            }
            SyncManager.sync().subscribe(ObserverAdapter())
        } else if (fgBg is AppLifecycle.Event.Background) {
            manager.telemetry.breadcrumbs.add("bg")
            val activity = fgBg.activity as FlipboardActivity
            // The delay in seconds depends on the connection: the Wifi setting when on Wifi,
            // otherwise the general setting.
            rx.Observable.timer((if (manager.networkManager().isWifi()) AppConfig.get().PauseNetworkAfterBackgroundedDelayWifi else AppConfig.get().PauseNetworkAfterBackgroundedDelay).toLong(), TimeUnit.SECONDS).subscribe(RefreshAction(manager))
            FlipboardActivity.log.info("appBackground")
            manager.audioPlayer?.pause()
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
            // Uses elapsedRealtime like the foreground path, so wall-clock changes do not skew it;
            // foreground at 1000 and background at 61000 gives 60000 ms.
            val timeInFg = SystemClock.elapsedRealtime() - manager.foregroundStartTime
            // Anything from 12 hours on, or negative, is not a believable session length
            if (timeInFg >= 43200000L || timeInFg < 0L) {
                Log.main.warning("time_spent on exit event is too high/low to be accurate")
                UsageTracker.track(UsageEvent.EventAction.unwanted, "invalid_time_spent_on_app_exit")
            } else {
                event.set(UsageEvent.CommonEventData.time_spent, timeInFg)
            }
            event.set(UsageEvent.CommonEventData.nav_from, activity.navFrom())
            // The event type is "exit" only when no FlipboardActivity is still counted, otherwise
            // "background".
            val exiting = FlipboardActivity.activityCount() == 0
            event.set(UsageEvent.CommonEventData.type, if (exiting) "exit" else "background")
            event.submit()
            // Only a full exit saves user state and clears the memory caches.
            if (exiting) {
                manager.user().state().save()
                CacheUtil.clearMemory()
            }
            BackgroundHandler.onAppBackground()
            com.mattprecious.telescope.TelescopeLayout.cleanUp(manager.context)
        }
    }
}
