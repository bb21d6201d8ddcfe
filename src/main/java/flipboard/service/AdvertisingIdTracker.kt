/*
 * Runnable that builds an app "enter" usage event for the target id and adds the device
 * advertising ID and its limit flag when the lookup succeeds. It adds a pending navigation source
 * and submits the event.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import flipboard.toolbox.usage.UsageEvent

import java.io.IOException

/**
 * Checks [AdvertisingIdClient.getAdvertisingIdInfo] and adds the advertising ID to the app enter event, if found.
 */
internal class AdvertisingIdTracker(private val manager: FlipboardManager, private val targetId: String) : Runnable {
    override fun run() {
        val builder = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        builder.set(UsageEvent.CommonEventData.target_id, targetId)
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(manager.context)
            // A null info sets the manager's ad-tracking limit and adds no ID to the event.
            if (info == null) {
                manager.limitAdTracking = true
            } else {
                builder.set("ads_tracking_id", info.id)
                builder.set("limit_ads_tracking", info.isLimitAdTrackingEnabled)
            }
        } catch (e: IOException) {
            // On an I/O failure the trace is printed, the limit flag is left unchanged, and the
            // event is still sent without the ID.
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            manager.limitAdTracking = true
        } catch (e: GooglePlayServicesRepairableException) {
            manager.limitAdTracking = true
        }

        // The navigation source is used once: clearing it keeps later enter events from repeating
        // it.
        if (manager.navFrom != null) {
            builder.set(UsageEvent.CommonEventData.nav_from, manager.navFrom)
            manager.navFrom = null
        }
        builder.submit()
    }
}
