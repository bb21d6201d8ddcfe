/*
 * Tests the home carousel screen: the title strip's margins, colours and scrolling, the content
 * guide fragment's usage events, the slide transform, and how experiment 322 buckets udids.
 * carousel() first picks a udid inside the requested bucket range and then launches the activity.
 * The layout under test therefore depends on a bucket that is fixed before setup.
 */
package flipboard.gui.board

import android.os.Looper
import android.support.v4.view.*
import android.view.*
import android.widget.TextView
import flipboard.activities.GuideFragment
import flipboard.app.R
import flipboard.experiment.*
import flipboard.service.FlipboardManager
import flipboard.usage.UsageManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {
    /**
     * Selected and unselected title colours as ARGB ints.
     */
    private val sel = 0xff222222.toInt()
    private val unsel = 0xff999999.toInt()

    /**
     * Scans the strings "0" to "999" for the first one that Bucketing puts in experiment 322
     * within buckets r.first..r.last out of 100; first() throws if none matches.
     */
    private fun udid(r: IntRange) = (0..999).map { "$it" }.first { Bucketing.isInGroup(322, it, 100, r.first, r.last) }
    private fun carousel(r: IntRange = 11..80) = udid(r).let { FlipboardManager.instance.udid = it; Robolectric.buildActivity(HomeCarouselActivity::class.java,
        HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", null)).setup().get() }
    private fun HomeCarouselActivity.titles() = findViewById<SlidingTitleLayout>(R.id.sliding_title)!!
    /**
     * The title TextViews are the children of the layout's first child.
     */
    private fun SlidingTitleLayout.views() = (getChildAt(0) as ViewGroup).run { (0 until childCount).map { getChildAt(it) as TextView } }
    private val View.lp get() = layoutParams as ViewGroup.MarginLayoutParams
    private fun navFrom() = UsageManager.instance.events.last().values["nav_from"]

    /**
     * Three pages with an empty middle title and a full-width last page, so margins and widths can
     * be checked at both ends.
     */
    class Pages : PagerAdapter(), TitleAdapter {
        override fun getCount() = 3
        override fun isViewFromObject(v: View, o: Any) = false
        override fun instantiateItem(c: ViewGroup, i: Int) = i
        override fun destroyItem(c: ViewGroup, i: Int, o: Any) {}
        override fun getTitle(i: Int) = listOf("One", "", "Three")[i]
        override fun isFullWidth(i: Int) = i == 2
        override fun getScrollOffset(i: Int) = 0
        override fun isHighlightDisabled(i: Int) = false
    }

    @Test
    fun carouselShowsGuideUnderItsTitle() {
        val a = carousel()
        val title = a.titles().views().single()
        assertEquals("Content Guide", "${title.text}")
        assertEquals(listOf(sel, 16), listOf(title.currentTextColor, title.lp.leftMargin))
        val guide = a.supportFragmentManager.fragments.single() as GuideFragment
        assertTrue(guide.view is GuideView)
        // Showing the guide logs a usage event whose nav_from is the intent's "startup".
        assertEquals("startup", navFrom())
        // A second guide that becomes visible logs nav_from "simple_content_guide"; hiding it must
        // log nothing more.
        val hidden = GuideFragment().also { a.supportFragmentManager.beginTransaction().add(it, null).commitNow(); it.userVisibleHint = true }
        assertEquals("simple_content_guide", navFrom())
        val shown = UsageManager.instance.events.last()
        hidden.userVisibleHint = false
        assertSame(shown, UsageManager.instance.events.last())
    }

    @Test
    fun titlesFollowThePager() {
        val a = carousel()
        val pager = a.findViewById<ViewPager>(R.id.pager)!!
        val layout = a.titles()
        pager.adapter = Pages()
        layout.setElements(pager.adapter as Pages)
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val t = layout.views()
        assertEquals("[One, , Three]", t.map { it.text }.toString())
        // The first title gets a left margin of 16 and the last a right margin of 24; the others
        // get none.
        assertEquals(listOf(16, 0, 0, 24, 0, 0), t.map { it.lp.leftMargin } + t.map { it.lp.rightMargin })
        // A full-width title spans the screen width less 16.
        assertEquals(a.resources.displayMetrics.widthPixels - 16, t[2].lp.width)
        assertEquals(listOf(sel, unsel, unsel), t.map { it.currentTextColor })
        layout.pageListener.onPageScrolled(0, .25f, 0)
        // At offset .25 between pages 0 and 1, the colours blend a quarter of the way. Channel
        // 0x22 moves toward 0x99: 34 + .25*119 ≈ 0x40. The second title moves back: 153 - 29.75 ≈
        // 0x7b.
        assertEquals(listOf(0xff404040.toInt(), 0xff7b7b7b.toInt(), unsel), t.map { it.currentTextColor })
        // Scroll is a quarter of the distance from the first title's 16 margin to the second
        // title's left edge.
        assertEquals((t[1].left - 16) / 4, layout.scrollX)
        // Clicking a title selects its page.
        t[2].performClick()
        assertEquals(2, pager.currentItem)

        // Each entry pairs a position with the expected scaleX, translationX and visibility for
        // minimum scale .5 and distance 100. At .5 the result is .75 and 50. At 1 and above it
        // clamps to .5 and 100, and visibility becomes 4 (INVISIBLE). At -.5 the layout stays at
        // scale 1 and moves by half its width.
        for ((pos, want) in listOf(-.5f to listOf(1f, layout.width / 2f, 0f), .5f to listOf(.75f, 50f, 0f), 1f to listOf(.5f, 100f, 4f), 2f to listOf(.5f, 100f, 4f))) {
            layout.applySlideTransform(pos, .5f, 100f)
            assertEquals(want, listOf(layout.scaleX, layout.translationX, layout.visibility.toFloat()))
        }
    }

    @Test
    fun carouselExperimentGroups() {
        val m = FlipboardManager.instance
        // 11..80: no group recorded
        for ((r, g) in listOf(1..10 to "1", 81..90 to "2", 91..100 to "3", 11..80 to "3")) {
            m.udid = udid(r)
            // Only the 1..10 bucket range turns center pages on.
            assertEquals(r.first == 1, CarouselExperiment.isCenterPagesEnabled)
            assertEquals(g, ExperimentHelper.getGroup("322"))
        }
        val title = carousel(1..10).titles().views().single()
        // The centered layout uses an 8 margin and 14 text size for its title.
        assertEquals(listOf(8f, 14f), listOf(title.lp.leftMargin.toFloat(), title.textSize))
    }
}
