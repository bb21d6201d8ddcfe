/*
 * Tests how the manager follows the app between foreground and background, network connection
 * changes and several small hooks. backgroundAndBack drives one TOCActivity through start,
 * background, quick return and final exit. It uses two clocks, both advanced by hand: a
 * TestScheduler standing in for the computation scheduler, and Robolectric's main looper.
 * networkConnected checks that a Wi-Fi broadcast syncs the user and loads dynamic strings.
 * smallParts covers flip-driven cache sizing, out-of-memory handling, magazine visibility JSON, ad
 * tracking, toasts and a startup trace.
 */
package flipboard.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import com.flipboard.serialization.JsonSerializerRegistry
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FlipboardActivity
import flipboard.activities.TOCActivity
import flipboard.app.R
import flipboard.app.flipping.FlipConfig
import flipboard.app.flipping.FlipEvents
import flipboard.app.flipping.FlipTransitions.EventCode
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.testing.awaitUntil
import flipboard.testing.startServer
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.usage.UsageManager
import flipboard.util.CacheUtil
import flipboard.util.Callback
import flipboard.util.ExceptionReporter
import flipboard.util.Log
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val m get() = FlipboardManager.instance
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Connected Wi-Fi, which makes the Wi-Fi pause delay the one that applies.
     */
    private fun wifi() = shadowOf(m.context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    /**
     * Values of the newest usage event with action a; throws if there is none.
     */
    private fun last(a: EventAction) = UsageManager.instance.events.last { it.action == a }.values

    @Test
    fun backgroundAndBack() {
        val ts = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { ts }
        // A fake ad id, so the enter event carries the ads fields.
        AdvertisingIdClient.setInfo(AdvertisingIdClient.Info("ad1", true))
        try {
            // screens left by earlier tests in this process must not count
            FlipboardActivity.forEachActivity(FlipboardActivity::class.java, object : Callback<FlipboardActivity> {
                override fun onResult(result: FlipboardActivity) = result.finish()
            })
            val (_, dir) = startServer()
            m.setUser(HideReasons("b"))
            File(dir, "magazines").mkdir()
            File(dir, "magazines/b.json").writeText("""[{"remoteid":"m1"}]""")
            // Pause delays are 99 in general and 1 on Wi-Fi; MagazineFetchInterval is 1.
            File(dir, "static/config.json").writeText(
                """{"MagazineFetchInterval":1,"PauseNetworkAfterBackgroundedDelay":99,"PauseNetworkAfterBackgroundedDelayWifi":1}""")
            wifi()
            AppConfig.get() // watched before the network pauses
            val nm = m.networkManager()
            // The network is paused first, so coming to the foreground must resume it.
            nm.pause()
            looper.idleFor(Duration.ofSeconds(2))
            m.currentSection = "news"
            m.navFrom = "widget"
            CacheUtil.memoryCache.put("k", ByteArray(1))
            // Taken before setup, so the foreground start time must not be earlier.
            val fgAt = SystemClock.elapsedRealtime()
            val a = Robolectric.buildActivity(TOCActivity::class.java).setup()
            assertTrue(m.foregroundStartTime >= fgAt)
            awaitUntil { m.foregroundSyncDone }
            // The foreground breadcrumb carries the current section.
            assertEquals(listOf("fg_news"), m.telemetry.breadcrumbs)
            assertFalse(nm.paused)
            assertSame(a.get(), m.currentActivity)
            assertEquals(mapOf("target_id" to "TOCActivity", "ads_tracking_id" to "ad1", "limit_ads_tracking" to true, "nav_from" to "widget"),
                last(EventAction.enter))
            // The enter event consumes navFrom.
            assertNull(m.navFrom)
            val user = m.user()
            val mags = user.lastMagazineRefresh
            assertTrue(mags > 0 && user.lastForeground > 0)
            awaitUntil { user.magazines.singleOrNull()?.remoteid == "m1" } // refreshed from the server
            assertTrue(File(dir, "users/b.json").exists())
            user.state().data.mutedAuthors.add(UserState.MutedAuthor())
            a.pause().stop() // the screen stays: background
            looper.idle()
            assertNull(m.currentActivity)
            assertEquals(1, UserState.load("b").data.mutedAuthors.size) // flushed
            // Backgrounding keeps the memory cache.
            assertNotNull(CacheUtil.memoryCache.get("k"))
            // time_spent is the time elapsed since foregroundStartTime.
            assertEquals(mapOf("time_spent" to SystemClock.elapsedRealtime() - m.foregroundStartTime, "nav_from" to "TOCActivity", "type" to "background"), last(EventAction.exit))
            m.navFrom = "w2"
            a.restart().resume() // back before the delay
            // One second passes on the scheduler, but the network stays up because the screen came
            // back.
            ts.advanceTimeBy(1, TimeUnit.SECONDS)
            looper.idle()
            assertFalse(nm.paused)
            assertEquals("w2", m.navFrom)
            // The quick return does not refresh magazines again.
            assertEquals(mags, user.lastMagazineRefresh)
            // Twelve hours pass before exit, so the exit event has no time_spent and an
            // invalid-time event is logged instead.
            looper.idleFor(Duration.ofHours(12))
            a.get().finish()
            a.pause().stop()
            assertEquals(listOf("fg_news", "bg", "fg_news", "bg"), m.telemetry.breadcrumbs)
            assertEquals(mapOf("nav_from" to "TOCActivity", "type" to "exit"), last(EventAction.exit))
            assertEquals("invalid_time_spent_on_app_exit", last(EventAction.unwanted)["target_id"])
            // Exiting clears the memory cache.
            assertEquals(0, CacheUtil.memoryCache.size())
            // After the final exit, the Wi-Fi delay elapses and the network pauses.
            ts.advanceTimeBy(1, TimeUnit.SECONDS)
            looper.idle()
            assertTrue(nm.paused)
        } finally {
            // Runs even on failure, so later tests get real schedulers and no fake ad info.
            RxJavaHooks.reset()
            AdvertisingIdClient.setInfo(null)
        }
    }

    @Test
    fun networkConnected() {
        val (_, dir) = startServer()
        File(dir, "static/dynamicStrings.json").writeText("""{"en":{"welcome":"Hi"}}""")
        // A refresh interval of 0 lets dynamic strings be fetched again on connect.
        FlipboardManager.getPrefs().edit().putLong("refresh_interval", 0).commit()
        m.setUser(HideReasons("n"))
        m.user().state().apply { syncNeeded = true }.save()
        // Debug level lets the connection message reach the log; it is restored afterwards.
        Log.minLevel = android.util.Log.DEBUG
        wifi()
        m.context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        awaitUntil { File(dir, "users/n.json").exists() }
        Log.minLevel = android.util.Log.INFO
        awaitUntil { m.dynamicStrings?.get("welcome") == "Hi" }
        assertTrue(ShadowLog.getLogsForTag("main").any { it.msg == "network NetworkConnected(wifi=true)" })
    }

    @Test
    fun smallParts() {
        val cache = CacheUtil.memoryCache
        // Starts at full size, so FLIP_FINISHED must leave it at full size.
        cache.resize(CacheUtil.MEMORY_CACHE_BYTES)
        FlipEvents.emit(EventCode.FLIP_FINISHED)
        assertEquals(CacheUtil.MEMORY_CACHE_BYTES, cache.maxSize())
        FlipEvents.emit(EventCode.FLIP_STARTED)
        assertEquals(CacheUtil.MEMORY_CACHE_BYTES / 2, cache.maxSize())
        cache.put("k", ByteArray(1))
        // The out-of-memory handler empties the cache and reports the error.
        FlipConfig.outOfMemoryHandler!!.call(OutOfMemoryError("oom"))
        assertEquals(0, cache.size())
        assertEquals("oom", ExceptionReporter.reports.last().throwable.message)
        assertFalse(m.systemFontsEnabled)
        val json = JsonSerializerRegistry.getJsonSerializer()
        val mag = json.deserialize("""{"magazineVisibility":"private"}""", Magazine::class.java)
        // JSON "private" and "public" map to the visibility constants both ways.
        assertEquals(MagazineVisibility.privateMagazine, mag.magazineVisibility)
        mag.magazineVisibility = MagazineVisibility.publicMagazine
        assertEquals("""{"magazineVisibility":"public"}""", json.serialize(mag))
        AdvertisingIdTracker(m, "t").run() // no Play services
        // Without Play services, ad tracking is limited and the enter event carries only
        // target_id.
        assertTrue(m.limitAdTracking)
        assertEquals(mapOf("target_id" to "t"), last(EventAction.enter))
        UnderConstructionToastRunnable(m).run()
        assertSame(m.toast.value, ShadowToast.getLatestToast())
        assertEquals(m.context.getString(R.string.under_construction_msg), ShadowToast.getTextOfLatestToast())
        // With startup_trace set, loadSettings starts a trace; the stop runnable ten seconds later
        // shows "Trace done!".
        FlipboardManager.getPrefs().edit().putBoolean("startup_trace", true).commit()
        m.loadSettings(FlipboardManager.getPrefs()) // starts a trace
        m.postDelayed(10000, TraceStopRunnable(m))
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("Trace done!", ShadowToast.getTextOfLatestToast())
        var ran = false
        // runDelayed with a delay of 1 must still run the block.
        FlipboardManager.runDelayed(1) { ran = true }
        awaitUntil { ran }
    }
}
