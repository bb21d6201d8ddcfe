package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.app.R

/**
 * Names the kind of post an item is, e.g. a tweet.
 */
class AttributionBadgeView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    enum class AttributionType(val label: Int) {
        TWEET(R.string.attribution_tweet)
    }

    fun setAttribution(type: AttributionType) {
        setText(type.label)
    }
}
