/*
 * Builds the content guide page by inflating its layout into itself, and records each showing of
 * the guide as a usage event.
 */
package flipboard.gui.board

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

/**
 * The content guide page.
 */
class GuideView(context: Context) : FrameLayout(context) {

    init {
        // Passing this as the root attaches the layout's views directly as children of this frame.
        LayoutInflater.from(context).inflate(R.layout.guide_view, this)
    }

    companion object {

        /** Records that the guide was shown, coming from navFrom. */
        @JvmStatic
        fun onShown(navFrom: String) {
            // Submits an app enter event with target content_guide and the screen the user came
            // from.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
                .set(UsageEvent.CommonEventData.target_id, "content_guide")
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }
    }
}
