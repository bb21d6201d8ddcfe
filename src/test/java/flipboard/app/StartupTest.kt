/*
 * Checks application startup under Robolectric. It covers the preferences and identifiers a fresh
 * install records, how a later onCreate carries forward or drops stored values, and how
 * foreground, background, flip, config and connectivity events reach the manager. Preferences are
 * read through p and the manager through m(). The streams test forces trending-search reloads by
 * deleting the cached list and waiting for it to fill again, so each wait needs the test server
 * started at its top.
 */
package flipboard.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.*
import android.net.NetworkInfo.DetailedState.CONNECTED
import flipboard.activities.TOCActivity
import flipboard.app.flipping.FlipEvents
import flipboard.app.flipping.FlipTransitions.EventCode.FLIP_STARTED
import flipboard.io.ConfigSettingStore
import flipboard.model.ConfigSetting
import flipboard.service.*
import flipboard.testing.*
import flipboard.toolbox.*
import flipboard.util.CacheUtil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowNetworkInfo
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.Locale
import java.util.concurrent.TimeUnit.MINUTES

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication() as FlipboardApplication
    private val p = FlipboardManager.getSharedPrefs()
    private val version = FlipboardManager.getAppVersion()
    private fun m() = app.manager
    /**
     * Expected udid: the hash of the device id, which startup must store on the manager.
     */
    private fun udid() = HashUtil.hash(LayoutUtils.getDeviceId(app))
    /**
     * Blocks until trending searches are loaded; called after each event that should trigger a
     * reload.
     */
    private fun trending() = awaitUntil { m().trendingSearches.isNotEmpty() }
    /**
     * Missing keys read as -1, so a counter that was never written fails against an expected 0.
     */
    private fun ints(vararg k: String) = k.map { p.getInt(it, -1) }

    @Test
    fun freshInstallStart() {
        // A fresh start records a launch count of 1 and zero for the tracker and update-alert
        // counters.
        assertEquals(listOf(0, 1, 0), ints("analytics_tracker", "currentVersionLaunchCount", "update_alert_count"))
        assertTrue(p.getLong("firstLaunchTime", 0) > 0)
        // The minor version is the app version with ".4234" appended.
        assertEquals(listOf(version, "$version.4234"), listOf("lastLaunchedVersion", "lastLaunchedMinorVersion").map { p.getString(it, null) })
        assertEquals(udid(), m().udid)
        assertEquals(mapOf("welcome" to "Welcome"), m().dynamicStrings)
        assertEquals(6, m().knownEntryCount)
        val t = System.nanoTime()
        // Initialization must already be finished, or finish within one second (1e9 nanoseconds).
        FlipboardApplication.waitForInitialization()
        assertTrue(System.nanoTime() - t < 1e9)
        app.startActivity(Intent(app, TOCActivity::class.java))
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, so the
        // started intent must carry it.
        assertTrue(Shadows.shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Switching to an xlarge landscape configuration and forwarding it must update the
        // manager's screen class and display width.
        RuntimeEnvironment.setQualifiers("xlarge-land")
        app.onConfigurationChanged(app.resources.configuration)
        assertTrue(m().isLargeScreen())
        assertEquals(app.resources.displayMetrics.widthPixels, m().displayWidth)
    }

    @Test
    fun laterStart() {
        val tuuid = m().tuuid
        // Seeds values the way an older install would leave them; after onCreate,
        // app_version_value is removed while the counters and first launch time are kept.
        p.edit().putLong("firstLaunchTime", 5).putString("lastLaunchedVersion", "0").putString("app_version_value", "0")
            .putInt("update_alert_count", 3).putInt("known_entry_count", 9).putString("locale_override", "en_GB").commit()
        // The stored udid differs from the computed one, so onCreate must overwrite it.
        m().getStatePreferences().edit().putString("udid", "41e29575c7361b2924f701502ca6d932b45b9e51").commit()
        app.onCreate()
        assertEquals(5L, p.getLong("firstLaunchTime", 0))
        assertFalse(p.contains("app_version_value"))
        assertEquals(listOf(3, 9), ints("update_alert_count", "known_entry_count"))
        assertEquals(udid(), m().getStatePreferences().getString("udid", null))
        assertNotEquals(tuuid, m().tuuid)
        // locale_override "en_GB" becomes Locale.UK; later, "fr" becomes Locale.FRANCE.
        assertEquals(Locale.UK, Locale.getDefault())
        // With both stored versions set to "99", the next onCreate keeps app_version_value instead
        // of removing it.
        p.edit().putString("lastLaunchedVersion", "99").putString("app_version_value", "99").putString("locale_override", "fr").commit()
        app.onCreate()
        assertEquals("99", p.getString("app_version_value", null))
        assertEquals(Locale.FRANCE, Locale.getDefault())
    }

    @Test
    fun streams() {
        val server = startServer().first
        trending()
        // The network is paused first, so the activity coming to the foreground must resume it.
        m().networkManager().pause()
        val screen = Robolectric.buildActivity(TOCActivity::class.java).setup()
        assertEquals("fg", m().telemetry.breadcrumbs.last())
        assertFalse(m().networkManager().paused)
        screen.recreate() // a rotation is no trip to the background
        // Recreation adds no breadcrumb, so the list still holds only the first "fg".
        assertEquals(listOf("fg"), m().telemetry.breadcrumbs)
        screen.pause().stop()
        assertEquals("bg", m().telemetry.breadcrumbs.last())
        assertFalse(FlipboardManager.isFirstLaunch())

        FlipEvents.emit(FLIP_STARTED)
        // A flip start halves the memory cache limit.
        CacheUtil.run { assertEquals(MEMORY_CACHE_BYTES / 2, memoryCache.maxSize()) }
        // Updating config settings must publish the same instance to the store.
        ConfigSetting().let { ConfigSettingsManager.getInstance().update(it); assertSame(it, ConfigSettingStore.current) }

        // Clears both the cached file and the in-memory list, so the next trending() passes only
        // after a fresh fetch.
        fun dropTrend() {
            m().watchedFiles["trendingSearches.json"]!!.localFile.delete()
            m().trendingSearches = emptyList<Any>()
        }
        dropTrend()
        // Reports an active Wi-Fi network; the connectivity broadcast after it must start a
        // reload.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(CONNECTED, TYPE_WIFI, 0, true, true))
        app.sendBroadcast(Intent(CONNECTIVITY_ACTION))
        trending()
        // The TestScheduler replaces the computation scheduler, so work on that scheduler runs
        // only when the clock is advanced by hand.
        val clock = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { clock }
        app.onCreate()
        trending()
        dropTrend()
        // One minute of virtual time must bring the next trending reload.
        clock.advanceTimeBy(1, MINUTES)
        trending()
        // Restores the real schedulers for later tests.
        RxJavaHooks.reset()
        server.stop()
    }
}
