/*
 * Base fragment that republishes its Android lifecycle callbacks as an RxJava stream of
 * FragmentEvent values through a BehaviorSubject. Creation-side callbacks emit after calling
 * super, and teardown-side callbacks emit before calling super, so listeners see teardown while
 * the fragment is still usable. It also tags every intent it launches as coming from a Flipboard
 * activity and sends toolbar menu clicks to this fragment. Two delegates read fragment arguments
 * by property name.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import com.trello.rxlifecycle.android.FragmentEvent
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.toolbox.lifecycle.LifecycleEventSource
import rx.Observable
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Base fragment that publishes its lifecycle events.
 */
open class BaseFragment : Fragment(), LifecycleEventSource {

    /**
     * Backing class for String arguments.
     * Always remember that fragments can be re-created using the provided empty constructor.
     */
    class StringArgument(private val key: String? = null) : ReadOnlyProperty<Fragment, String> {

        /**
         * The value is read from the arguments bundle rather than kept in a field, so it survives
         * re-creation. The key defaults to the property name, so `val title by StringArgument()`
         * reads "title". A missing bundle or a missing key throws through the two !! checks.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String {
            return thisRef.arguments!!.getString(key ?: property.name)!!
        }
    }

    /**
     * Backing class for `boolean` arguments.
     * Always remember that fragments can be re-created using the provided empty constructor.
     */
    class BooleanArgument(private val key: String? = null) : ReadOnlyProperty<Fragment, Boolean> {

        /**
         * Unlike StringArgument, an absent key yields false from Bundle.getBoolean. Only a missing
         * arguments bundle throws.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean {
            return thisRef.arguments!!.getBoolean(key ?: property.name)
        }
    }

    private var isDetached = false

    /**
     * A BehaviorSubject replays the latest event to each new subscriber. This class publishes no
     * pause or resume events.
     */
    private val lifecycleSubject: rx.subjects.BehaviorSubject<FragmentEvent> = rx.subjects.BehaviorSubject.create()

    final override fun lifecycleEvents(): Observable<FragmentEvent> {
        return lifecycleSubject.asObservable()
    }

    /**
     * Throws if the fragment is detached or hosted by another activity type, because the cast
     * accepts neither null nor other types.
     */
    fun requireFlipboardActivity(): FlipboardActivity {
        return activity as FlipboardActivity
    }

    final override fun startActivity(intent: Intent) {
        // The extra is added only when it is absent, so a caller that set it explicitly, even to
        // false, keeps its value; startActivityForResult follows the same rule.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    final override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // The fragment's own R.id.toolbar wins over the activity's; menu clicks on either go to
        // this fragment's onOptionsItemSelected(menuItem).
        if (hasOptionsMenu()) {
            // Use the fragment's own toolbar if it has one, else the activity's.
            val toolbar = rootView.findViewById<FLToolbar>(R.id.toolbar) ?: requireFlipboardActivity().getToolbar()
            // The Boolean from onOptionsItemSelected becomes the listener's result. When neither
            // toolbar exists, no listener is set.
            toolbar?.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { menuItem -> onOptionsItemSelected(menuItem) })
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    final override fun onStop() {
        // Emitting before super lets subscribers unsubscribe while the fragment is still in its
        // started state.
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
        // FlipboardManager is told only after the fragment's own destroy has run and DESTROY has
        // been emitted.
        FlipboardManager.instance.onFragmentDestroyed(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reset on each attach so a re-attached fragment no longer counts as detached.
        isDetached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onDetach() {
        isDetached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }
}
