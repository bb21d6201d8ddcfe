/*
 * Robolectric tests of BaseFragment hosted in a TOCActivity. They check the order of its lifecycle
 * events, its delegated arguments, and the extra it adds when starting activities. They also check
 * that toolbar menu clicks reach onOptionsItemSelected, whether the toolbar belongs to the
 * fragment or to the activity.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.*
import com.trello.rxlifecycle.android.FragmentEvent.*
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseFragmentTest {
    /**
     * With own set, the fragment's root view is a toolbar with id R.id.toolbar; otherwise a
     * toolbar must come from the host.
     */
    class Page(val own: Boolean = false) : BaseFragment() {
        /**
         * With no key, StringArgument reads the property's own name ("title"); with a key it reads
         * that key, as named reads "key".
         */
        val title by StringArgument()
        val named by StringArgument("key")
        val flag by BooleanArgument()
        var clicked = 0

        override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
            if (own) FLToolbar(i.context, null).apply { id = R.id.toolbar } else View(i.context)

        /**
         * Records the clicked item's id and reports the click as handled.
         */
        override fun onOptionsItemSelected(item: MenuItem) = true.also { clicked = item.itemId }
    }

    /**
     * commitNow attaches the fragment synchronously, so its view exists when host returns; bar
     * adds a toolbar to the activity instead.
     */
    private fun host(f: Page, bar: Boolean = false) = Robolectric.buildActivity(TOCActivity::class.java).setup().get().also {
        if (bar) it.addContentView(FLToolbar(it, null).apply { id = R.id.toolbar }, ViewGroup.LayoutParams(-1, -2))
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
    }

    /**
     * Adds a menu item with this id and fires it, as a tap would.
     */
    private fun click(bar: View, id: Int) = (bar as FLToolbar).menu.run { add(0, id, 0, "x"); performIdentifierAction(id, 0) }

    @Test
    fun lifecycleEventsInOrder() {
        val f = Page()
        val events = ArrayList<Any>()
        // Subscribing before the fragment is hosted captures ATTACH, the first event.
        f.lifecycleEvents().subscribe { events += it }
        host(f).supportFragmentManager.beginTransaction().remove(f).commitNow()
        assertEquals(listOf(ATTACH, CREATE, CREATE_VIEW, START, STOP, DESTROY_VIEW, DESTROY, DETACH), events)
    }

    @Test
    fun argumentsStartsAndMenus() {
        val f = Page(true).apply {
            arguments = Bundle().apply { putString("title", "T"); putString("key", "K"); putBoolean("flag", true) }
            setHasOptionsMenu(true)
        }
        val a = shadowOf(host(f))
        assertEquals(listOf("T", "K", true), listOf(f.title, f.named, f.flag))
        f.startActivity(Intent("a"))
        // startActivity marks the intent with launched_by_flipboard_activity set to true.
        assertTrue(a.nextStartedActivity.getBooleanExtra("launched_by_flipboard_activity", false))
        // An intent that already sets the extra to false keeps that value; the fragment does not
        // overwrite it.
        f.startActivityForResult(Intent("b").putExtra("launched_by_flipboard_activity", false), 1)
        assertFalse(a.nextStartedActivity.getBooleanExtra("launched_by_flipboard_activity", true))
        // Here the fragment's own toolbar is its root view, so its clicks go to
        // onOptionsItemSelected.
        click(f.view!!, 5)
        assertEquals(5, f.clicked)

        val g = Page().apply { setHasOptionsMenu(true) }
        // A fragment without its own toolbar receives clicks from the activity's toolbar.
        click(host(g, true).findViewById(R.id.toolbar)!!, 6)
        assertEquals(6, g.clicked)
    }
}
