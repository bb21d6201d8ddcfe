package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import flipboard.activities.BasePageFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.GuideFragment
import flipboard.app.R

/**
 * The home carousel: the pages under a row of their titles.
 */
class HomeCarouselActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_carousel)
        val guide = GuideFragment()
        guide.arguments = Bundle().apply { putString(GuideFragment.navFromKey, navFrom()) }
        val adapter = Pages(supportFragmentManager, listOf(getString(R.string.content_guide) to guide))
        val pager = findViewById<ViewPager>(R.id.pager)!!
        pager.adapter = adapter
        val titles = findViewById<SlidingTitleLayout>(R.id.sliding_title)!!
        titles.setPager(pager)
        titles.setElements(adapter)
    }

    /** Titled pages; each title takes its own width. */
    private class Pages(fm: FragmentManager, private val pages: List<Pair<CharSequence, BasePageFragment>>) :
        FragmentPagerAdapter(fm), TitleAdapter {

        override fun getCount() = pages.size
        override fun getItem(i: Int) = pages[i].second
        override fun getTitle(i: Int) = pages[i].first
        override fun isFullWidth(i: Int) = false
        override fun getScrollOffset(i: Int) = 0
        override fun isHighlightDisabled(i: Int) = false

        private var primary: Any? = null
        private var shown: Any? = null

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            super.setPrimaryItem(container, position, item)
            primary = item
        }

        /** The pager marks its page visible before the page has a view: once it has one, it is told again. */
        override fun finishUpdate(container: ViewGroup) {
            super.finishUpdate(container)
            val page = primary as? Fragment
            if (page != null && page !== shown && page.view != null) {
                shown = page
                page.userVisibleHint = true
            }
        }
    }

    companion object {

        /** The page to open ([initialPage]) is not read while the guide is the only page. */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String, initialPage: String?): Intent =
            Intent(context, HomeCarouselActivity::class.java).putExtra(FlipboardActivity.EXTRA_NAV_FROM, navFrom)
    }
}
