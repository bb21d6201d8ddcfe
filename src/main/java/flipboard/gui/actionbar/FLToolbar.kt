package flipboard.gui.actionbar

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

/**
 * The app's toolbar.
 */
class FLToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs)
