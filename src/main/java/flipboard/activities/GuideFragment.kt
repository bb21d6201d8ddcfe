/*
 * Page fragment that shows a GuideView and reports it through GuideView.onShown each time the page
 * becomes visible while its view exists.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.board.GuideView

class GuideFragment : BasePageFragment() {

    companion object {

        @JvmField
        var navFromKey = "argument_nav_from"
    }

    private var guideView: GuideView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = GuideView(inflater.context)
        guideView = view
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        guideView = null
    }

    override fun setUserVisibleHint(visibleToUser: Boolean) {
        super.setUserVisibleHint(visibleToUser)
        // Visibility hints can arrive before onCreateView or after onDestroyView, and the
        // guideView check skips reporting then. Without a navFromKey argument, the reported source
        // is "simple_content_guide".
        if (visibleToUser && guideView != null) {
            val navFromValue = arguments?.getString(navFromKey) ?: "simple_content_guide"
            GuideView.onShown(navFromValue)
        }
    }

}
