package flipboard.gui.board

/**
 * The titles of a SlidingTitleLayout, one per pager page.
 */
interface TitleAdapter {
    fun getCount(): Int
    fun getTitle(i: Int): CharSequence
    fun isFullWidth(i: Int): Boolean
    fun getScrollOffset(i: Int): Int
    fun isHighlightDisabled(i: Int): Boolean
}
