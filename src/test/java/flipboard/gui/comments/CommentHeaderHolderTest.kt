/*
 * Binds feed items from the test server into a comment header holder. It checks the author name,
 * the caption with its hashtag span, the social stats line and its clickable actions, the badge
 * and the circular avatar. Commentary is attached to each item with setActivity before binding.
 * After a count changes, refreshCounts shows the new count only once the main looper runs.
 */
package flipboard.gui.comments

import android.support.v4.graphics.drawable.RoundedBitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View.GONE
import flipboard.activities.FlipboardActivity
import flipboard.activities.TOCActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.awaitUntil
import flipboard.testing.startServer
import flipboard.util.DateFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommentHeaderHolderTest {
    @Test
    fun bindsServerItems() {
        val dir = startServer().second
        val client = FlipboardManager.instance.getFlapClient()
        // Takes the first two items of the news section.
        val (n1, n2) = client.sectionItems("news").toBlocking().single()
        val t1 = client.sectionItems("tech").toBlocking().single()[0]
        val c = client.commentary(listOf("n1", "n2")).toBlocking().single().items
        // Attaches commentary so the stats line includes like and comment counts.
        n1.setActivity(c[0], 0)
        n2.setActivity(c[1], 0)
        val act = Robolectric.buildActivity(TOCActivity::class.java).setup().get()
        var liked: FlipboardActivity? = null
        // The first argument receives the activity when Like is clicked.
        val h = CommentHeaderHolder({ liked = it }, LayoutInflater.from(act).inflate(R.layout.comment_header, null))
        // Server timestamps are seconds, while the formatter takes milliseconds.
        fun date(s: Long) = DateFormatter.formatDate(act, s * 1000, true).toString()
        val stats = { h.socialStats.text.toString() }

        h.bind(Section("news", "news", "News"), n1)
        assertEquals("Ada Park", h.title.text.toString())
        assertEquals("Rain moves in tonight #weather", h.caption.text.toString())
        // The hashtag "#weather" spans characters 22 to 30 and must carry exactly one clickable
        // span.
        assertEquals(1, (h.caption.text as Spanned).getSpans(22, 30, ClickableSpan::class.java).size)
        assertEquals("${date(1500000000)} · 1 like · 3 comments · Retweet · Like", stats())
        assertEquals("Tweet", h.badgeView.text.toString())
        // The avatar loads asynchronously; it is ready once the drawable is circular.
        awaitUntil { (h.avatarView.drawable as? RoundedBitmapDrawable)?.isCircular == true }
        assertTrue(FlipboardManager.instance.telemetry.networkUrls.none { "img/" in it }) // not an API request
        // The stats line holds two clickable spans, retweet before like; the range 0..99 covers
        // the whole text.
        val (retweet, like) = (h.socialStats.text as Spanned).getSpans(0, 99, ClickableSpan::class.java)
        retweet.onClick(h.socialStats)
        // A retweet click reaches the server, which appends the item id to retweets.log.
        awaitUntil { runCatching { File(dir, "retweets.log").readText() }.getOrNull() == "n1\n" }
        like.onClick(h.socialStats)
        assertSame(act, liked)
        n1.commentary.likeCount = 2
        h.refreshCounts()
        // The refreshed text is posted to the main looper, so it must run before the check.
        shadowOf(act.mainLooper).idle()
        assertEquals("${date(1500000000)} · 2 likes · 3 comments · Retweet · Like", stats())

        h.bind(null, n2)
        assertFalse(h.avatarView.drawable is RoundedBitmapDrawable)
        assertEquals(GONE, h.caption.visibility)
        // This item shows reflips instead of likes and comments.
        assertEquals("${date(1500003600)} · 2 reflips", stats())
        assertEquals(GONE, h.badgeView.visibility)

        h.bind(null, t1)
        // This item shows "Liked" in place of "Like".
        assertEquals("${date(1500007200)} · Retweet · Liked", stats())
        h.bindCommentary(c[0])
        // bindCommentary replaces the caption with the commentary's own text, which has no
        // hashtag.
        assertEquals("Rain moves in tonight", h.caption.text.toString())
        assertEquals(true, stats().endsWith("2 likes · 3 comments · Retweet · Like"))
    }
}
