/*
 * An ImageView that takes its image or placeholder through setDrawable, which passes the drawable,
 * or null to clear it, to setImageDrawable.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Shows an image or its placeholder.
 */
class FLMediaView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    fun setDrawable(drawable: Drawable?) {
        setImageDrawable(drawable)
    }
}
