/*
 * Robolectric tests of where LaunchActivity sends the user. The target depends on the saved Play
 * Store referral, the user, the first-launch flag and home_page_type. launch checks that the
 * activity finishes, records its requested orientation and returns the intent it started. A launch
 * that is not the task root must start nothing.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo.*
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.HideReasons
import flipboard.usage.UsageManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * These are the app's own preferences, so values written here are what LaunchActivity reads on
     * the next launch.
     */
    private val p = FlipboardManager.getSharedPrefs()
    private var orientation = 0

    private fun launch(intent: Intent? = null): Intent {
        val a = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        assertTrue(a.isFinishing)
        orientation = a.requestedOrientation
        return shadowOf(a).nextStartedActivity!!
    }

    @Test
    fun firstLaunchOpensToc() {
        // A blank referral and a referral whose result is empty both fail
        // FlipItRedirectHandler.isValid, so neither is followed.
        for (referral in listOf(" ", "{\"result\":\"\"}")) {
            p.edit().putString("key_playstore_flipit_redirect", referral).commit()
            val i = launch()
            assertEquals(TOCActivity::class.java.name, i.component!!.className)
            // REORDER_TO_FRONT brings an existing TOCActivity forward instead of stacking a new
            // one.
            assertTrue(i.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
            assertTrue(i.getBooleanExtra(LaunchActivity.referralExtra, false))
        }
        // Without always_allow_rotation, the launch screen is locked to portrait.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, orientation)
    }

    @Test
    fun firstLaunchFollowsReferral() {
        // "x:y" has the scheme "x", so isValid accepts it and the address is viewed directly.
        p.edit().putString("key_playstore_flipit_redirect", "{\"result\":\"x:y\"}").commit()
        val i = launch()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("x:y", i.dataString)
        assertEquals("firstlaunch", i.getStringExtra(FlipboardActivity.EXTRA_NAV_FROM))
        // The referral is used up: its key is removed, so later launches do not follow it again.
        assertFalse(p.contains("key_playstore_flipit_redirect"))
    }

    @Test
    fun laterLaunchOpensHomePage() {
        FlipboardManager.instance.setUser(HideReasons("7"))
        var i = launch()
        assertEquals(TOCActivity::class.java.name, i.component!!.className)
        // Marks the first launch as done, so that home_page_type now decides the screen.
        FlipboardManager.instance.run { setUser(HideReasons(null)); getStatePreferences().edit().putBoolean(FlipboardManager.FIRST_LAUNCH_DONE, true).commit() }
        p.edit().putString("home_page_type", "HOME_CAROUSEL").putBoolean("always_allow_rotation", true).commit()
        i = launch(Intent().putExtra("launch_from", "widget"))
        assertEquals(HomeCarouselActivity::class.java.name, i.component!!.className)
        assertEquals("startup", i.getStringExtra(FlipboardActivity.EXTRA_NAV_FROM))
        assertEquals(SCREEN_ORIENTATION_USER, orientation)
        // A launch_from extra of widget is recorded as a usage event whose nav_from is widget.
        assertEquals("widget", UsageManager.instance.events.last().values["nav_from"])
    }

    @Test
    fun notTaskRootStartsNothing() {
        val c = Robolectric.buildActivity(LaunchActivity::class.java)
        // Set before setup, so LaunchActivity already sees that it is not the task root when it is
        // created.
        shadowOf(c.get()).setIsTaskRoot(false)
        assertTrue(c.setup().get().isFinishing)
        assertNull(shadowOf(c.get()).nextStartedActivity)
    }
}
