package flipboard.service

import android.net.ConnectivityManager
import android.os.Looper
import flipboard.activities.TOCActivity
import flipboard.app.R
import flipboard.testing.awaitUntil
import flipboard.testing.startServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SectionSyncTest {
    private fun sync(vararg s: Section) = SectionSync(Robolectric.buildActivity(TOCActivity::class.java).setup().get(), s.toList())
    /**
     * Title resource of the result dialog, or null while none has been added.
     */
    private fun dialog(s: SectionSync) = s.activity.supportFragmentManager.findFragmentByTag("success")?.arguments?.getInt("title")

    @Test
    fun syncsTwoSectionsForOffline() {
        val dir = startServer().second
        // Expected download size: the avatar counted three times plus every file under
        // files/detail; it must equal the total in the log line.
        val bytes = 3 * File(dir, "files/img/avatar.png").length() + File(dir, "files/detail").listFiles()!!.sumOf { it.length() }
        val news = Section("news", "news", "News")
        val tech = Section("tech", "tech", "Tech")
        // The excluded section sits between the two; it must be left out of s.sections while the
        // passed list keeps all three.
        val all = mutableListOf(news, Section("x", "tech", "X").apply { excludeFromSync = true }, tech)
        val s = SectionSync(Robolectric.buildActivity(TOCActivity::class.java).setup().get(), all)
        assertEquals(listOf(news, tech), s.sections)
        assertEquals(3, all.size)
        s.start()
        assertTrue(s.progressDialog.isShowing)
        awaitUntil { dialog(s) != null && news.items[0].commentary.likeCount == 1 && tech.items[0].commentary.likeCount == 5 }
        assertEquals(R.string.sync_complete, dialog(s))
        assertFalse(s.progressDialog.isShowing)
        assertEquals(s.totalTasks, s.completedTasks)
        assertTrue(ShadowLog.getLogsForTag("sync").any { it.msg == "sync completed, %,d bytes".format(bytes) })
    }

    @Test
    fun offlineShowsToastOnly() {
        // No active network makes the device look offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val s = sync(Section("news", "news", "News"))
        s.start()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertFalse(s.progressDialog.isShowing)
    }

    @Test
    fun missingImagesSkippedMissingPageFails() {
        val files = File(startServer().second, "files")
        // Both rounds share one data folder, so the second runs with images and detail pages both
        // gone. Missing images still complete; a missing page fails.
        for ((gone, want) in listOf("img" to R.string.sync_complete, "detail" to R.string.sync_failed)) {
            File(files, gone).deleteRecursively()
            val s = sync(Section("news", "news", "News"))
            s.start()
            awaitUntil { dialog(s) != null }
            assertEquals(want, dialog(s))
        }
    }

    @Test
    fun cancelEndsOnce() {
        val s = sync()
        s.start()
        s.progressDialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(s.progressDialog.isShowing)
        // After cancel, late completion and failure calls must add no result dialog.
        s.onSyncComplete(1)
        s.onSyncFailed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog(s))
    }
}
