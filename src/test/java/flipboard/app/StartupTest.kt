package flipboard.app

import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun freshInstallStart() {
        val app = RuntimeEnvironment.getApplication() as FlipboardApplication
        val prefs = FlipboardManager.getSharedPrefs()
        assertEquals(0, prefs.getInt("analytics_tracker", -1))
        assertEquals(1, prefs.getInt("currentVersionLaunchCount", 0))
        assertNotNull(app.manager.udid)
        assertNotNull(app.manager.dynamicStrings)
    }
}
