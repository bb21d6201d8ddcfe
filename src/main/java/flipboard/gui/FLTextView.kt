package flipboard.gui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView whose clickable spans take taps.
 */
class FLTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        movementMethod = LinkMovementMethod.getInstance()
    }
}
