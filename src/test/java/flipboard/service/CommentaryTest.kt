/*
 * Tests how commentary reaches feed items. It covers fetchActivities against the test server,
 * CommentaryCallback setting commentary with a ttl, CommentaryRetryCallback merging earlier
 * tweets, and the retry timing under a TestScheduler. reset restores the Rx schedulers that a test
 * replaced.
 */
package flipboard.service

import android.net.ConnectivityManager
import flipboard.json.JsonUtil
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.testing.awaitUntil
import flipboard.testing.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class CommentaryTest {
    private val m get() = FlipboardManager.instance
    private fun result(json: String) = JsonUtil.fromJson(json, CommentaryResult::class.java)

    @After
    fun reset() = RxJavaHooks.reset()

    @Test
    fun fetchActivitiesReachesCachedItems() {
        startServer()
        val old = m.getFlapClient().sectionItems("news").toBlocking().single()
        // A second fetch returns new objects with the same ids.
        val (n1, n2) = m.getFlapClient().sectionItems("news").toBlocking().single()
        old.forEach { FeedItemCache.cacheItem(it) }
        // Caching n1 returns the instance already cached under its id.
        assertSame(old[0], FeedItemCache.cacheItem(n1))
        FeedItemCache.cacheItem(n2)
        var done: Any? = null
        m.fetchActivities(listOf("n1", "n2"), object : Flap.Callback {
            override fun onSuccess(result: Any?) { done = result }
            override fun onFailure(responseString: String) { done = responseString }
        })
        awaitUntil { done != null }
        // The fetched counts must reach the items passed to the cache.
        assertEquals(3, n1.commentary.commentCount)
        assertEquals(2, n2.commentary.shareCount)
    }

    @Test
    fun commentaryCallbackSetsActivityUntilTtl() {
        val fi = FeedItem().apply { id = "a" }
        val r = result("""{"items":[{"id":"a","ttl":60},{"id":"gone"}]}""")
        // 1000 is the fetch time in milliseconds; a ttl of 60 seconds makes the item current until
        // 1000 + 60000 = 61000.
        val cb = CommentaryCallback(m, hashMapOf("a" to fi), 1000)
        cb.onSuccess(r)
        // A null result and an error only log; "gone" has no entry in the map, so it is logged as
        // a null item.
        cb.onSuccess(null)
        cb.onError("x")
        assertSame(r.items[0], fi.commentary)
        // 60_999 is still inside the ttl and 61_001 is past it.
        assertFalse(fi.shouldFetchActivity(60_999))
        assertTrue(fi.shouldFetchActivity(61_001))
        val logs = ShadowLog.getLogsForTag("main").map { it.msg }
        assertTrue("Null item for gone" in logs && "Failed to get commentary: x" in logs)
    }

    @Test
    fun retryCallbackMergesOldTweets() {
        val fi = FeedItem().apply { id = "a" }
        // Earlier commentary: tweets "old", "" and "same", plus one web entry.
        fi.commentary = result("""{"items":[{"commentary":[{"service":"twitter","text":"old"},
            {"service":"twitter","text":""},{"service":"twitter","text":"same"},{"service":"web","text":"w"}]}]}""").items[0]
        val r = result("""{"items":[{"id":"a","commentCount":1,"commentary":[{"service":"twitter","text":"same"},
            {"service":"twitter","text":""}]},{"id":"gone"}]}""")
        CommentaryRetryCallback(m, hashMapOf("a" to fi), arrayListOf("a")).onSuccess(r)
        assertSame(r.items[0], fi.commentary)
        // New tweets come first, then earlier tweets not already present. "same" is skipped and
        // the web entry dropped. Both empty texts stay, so empty texts are not matched as
        // duplicates.
        assertEquals(listOf("same", "", "old", ""), fi.commentary.commentary.map { it.text })
        // The comment count grows by the two tweets carried over: 1 + 2 = 3.
        assertEquals(3, fi.commentary.commentCount)
    }

    @Test
    fun retriesTwiceAfterTwoSecondsWhileConnected() {
        startServer()
        val ts = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { ts }
        RxJavaHooks.setOnIOScheduler { ts }
        val fi = FeedItem().apply { id = "n1" }
        val cb = CommentaryRetryCallback(m, hashMapOf("n1" to fi), arrayListOf("n1"))
        val fetches = { m.telemetry.networkUrls.count { it.endsWith("commentary?ids=n1") } }
        // Three errors lead to only two fetches.
        repeat(3) { cb.onError("x") }
        // Nothing is fetched before 2000 ms; at 2000 ms both retries run.
        ts.advanceTimeBy(1999, MILLISECONDS)
        assertEquals(0, fetches())
        ts.advanceTimeBy(1, MILLISECONDS)
        assertEquals(2, fetches())
        // The fetched result sets a like count of 1.
        assertEquals(1, fi.commentary.likeCount)
        // Offline, an error schedules no fetch even after nine seconds.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        CommentaryRetryCallback(m, hashMapOf(), arrayListOf("n1")).onError("x")
        ts.advanceTimeBy(9, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(2, fetches())
    }
}
