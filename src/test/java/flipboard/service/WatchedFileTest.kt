package flipboard.service

import android.content.Intent
import android.os.Looper
import flipboard.testing.awaitUntil
import flipboard.testing.startServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WatchedFileTest {
    private val m get() = FlipboardManager.instance

    class L : WatchedFile.WatchedFileListener {
        val got = ArrayList<String>()
        override fun onError(message: String) { got += "!$message" }
        override fun onContent(filePath: String, bytes: ByteArray, fromNetwork: Boolean) { got += String(bytes) + fromNetwork }
        override fun onRemoteError(message: String) { got += message }
    }

    @Test
    fun staticFile() {
        val (_, dir) = startServer()
        val src = File(dir, "static/config.json")
        val l = L()
        m.watchFile("config.json", l)
        val f = m.watchedFiles["config.json"]!!
        val asset = m.getAssetManager().open("config/config.json").reader().readText()
        awaitUntil { l.got.size == 2 }
        assertEquals(listOf(asset + false, src.readText() + true), l.got)
        val prefs = FlipboardManager.getPrefs()
        assertNotNull(prefs.getString("ETag-config.json", null))
        assertNotNull(prefs.getString("LastModified-config.json", null))
        assertFalse(File("${f.localFile}.new").exists())
        assertTrue(m.telemetry.networkUrls.any { it.endsWith("/static/config.json") })
        src.writeText("a")
        prefs.edit().putLong("refresh_interval", 0).commit()
        f.refresh() // on mobile data a copy stays fresh for 24 h
        assertEquals(2, l.got.size)
        // A file time of 0 makes the local copy stale, so this refresh fetches "a".
        f.localFile.setLastModified(0)
        f.refresh()
        awaitUntil { l.got.size == 3 }
        assertEquals("atrue", l.got[2])
        // The request carries the ETag saved for "a", so the server answers 304 even though the
        // local file now holds "b".
        f.localFile.writeText("b")
        f.localFile.setLastModified(0)
        f.refresh() // 304: the local copy stays, its time is renewed
        awaitUntil { l.got.size == 4 }
        assertEquals("btrue", l.got[3])
        assertTrue(f.localFile.lastModified() > 0)
        // While paused, forceRefresh must hand over the local copy at once as not from the
        // network. fetchNextWhilePaused then lets one fetch through, and the last refresh must add
        // nothing within 200 ms.
        m.networkManager().pause()
        src.writeText("c")
        f.forceRefresh()
        assertEquals("bfalse", l.got[4])
        f.fetchNextWhilePaused()
        f.localFile.setLastModified(0)
        f.refresh()
        awaitUntil { l.got.size == 6 }
        assertEquals("ctrue", l.got[5])
        f.localFile.setLastModified(0)
        f.refresh()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, l.got.size)
    }

    @Test
    fun failures() {
        val (_, dir) = startServer()
        val l = L()
        assertThrows(IllegalArgumentException::class.java) { m.watchFile("nope.json", l) }
        m.watchFile("apiClients.json", l) // 404
        val f = m.watchedFiles["apiClients.json"]!!
        assertFalse(f.ready)
        // The 404 leaves the file not ready with a retry task scheduled; the test cancels and
        // clears that task by hand before the 418 round.
        awaitUntil { f.refreshTask != null }
        f.refreshTask.cancel()
        f.refreshTask = null
        // The .down file makes the server answer 418 with this reason. Both listeners must get it
        // through onRemoteError, so the second watchFile is expected to join the same watched
        // file.
        File(dir, "static/apiClients.json.down").writeText("back soon")
        val l2 = L()
        m.watchFile("apiClients.json", l2) // 418
        awaitUntil { l2.got.isNotEmpty() && f.refreshTask != null }
        assertEquals(listOf("back soon"), l.got)
        assertEquals(l.got, l2.got)
        f.refreshTask.cancel()
    }

    @Test
    fun urlFile() {
        val (server, dir) = startServer()
        val url = server.baseUrl.replace("localhost", "127.0.0.1") + "static/trendingSearches.json"
        val l = L()
        m.watchFile(url, l)
        val f = m.watchedFiles[url]!!
        // awaitReady blocks, so it waits on its own thread while awaitUntil drives the main
        // looper.
        val waiter = thread { f.awaitReady() }
        awaitUntil { !waiter.isAlive && l.got.isNotEmpty() } // listeners hear the content just after ready
        assertEquals(listOf(File(dir, "static/trendingSearches.json").readText() + true), l.got)
        assertTrue(m.telemetry.networkUrls.none { "127.0.0.1" in it })
        f.localFile.writeText("x")
        f.forceRefresh() // conditional request: 304 keeps the local copy
        awaitUntil { l.got.size > 1 }
        assertEquals("xtrue", l.got[1])
    }

    @Test
    fun trendingSearches() {
        val (_, dir) = startServer()
        awaitUntil { m.trendingSearches == listOf("weather", "phones", "travel") }
        // A body of null must leave an empty list.
        File(dir, "static/trendingSearches.json").writeText("null")
        m.watchedFiles["trendingSearches.json"]!!.forceRefresh()
        awaitUntil { m.trendingSearches.isEmpty() }
    }

    @Test
    fun localeChange() {
        val (_, dir) = startServer()
        val src = File(dir, "static/dynamicStrings.json")
        // Expected picks: fr_CA matches exactly, fr_FR falls back to fr and de_DE falls back to
        // en. Each change must raise one event.
        src.writeText("""{"fr":{"w":"fr"},"fr_CA":{"w":"ca"},"en":{"w":"en"}}""")
        var events = 0
        m.eventSubject.subscribe { events++ }
        val def = Locale.getDefault()
        try {
            for ((loc, w) in listOf(Locale.CANADA_FRENCH to "ca", Locale.FRANCE to "fr", Locale.GERMANY to "en")) {
                Locale.setDefault(loc)
                m.appContext.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
                awaitUntil { m.dynamicStrings?.get("w") == w }
            }
            assertEquals(3, events)
            val f = m.watchedFiles["dynamicStrings.json"]!!
            // The copy cached for this locale sits at the local path plus the locale tag.
            // loadConfigFile must read it straight away, with no wait.
            val cache = File(f.localFile.path + "de_DE")
            awaitUntil { cache.exists() && "en" in cache.readText() }
            cache.writeText("""{"w":"cached"}""")
            m.loadConfigFile("dynamicStrings.json", DynamicStringsCallback(m))
            assertEquals("cached", m.dynamicStrings!!["w"])
            src.writeText("{}")
            f.forceRefresh()
            awaitUntil { m.dynamicStrings == emptyMap<String, Any>() }
        } finally {
            Locale.setDefault(def)
        }
    }
}
