/*
 * Text helpers for section items: a drawn avatar placeholder with an initial, a bold author title
 * with section links, and a count placed in a singular or plural string.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import flipboard.model.FeedItem
import flipboard.util.TextFormatter

object SectionTextUtils {

    /** A grey circle of sizeDp with the name's first letter in white. */
    @JvmStatic
    fun createAvatarPlaceholder(context: Context, name: String?, sizeDp: Int): Drawable {
        // Converts dp to pixels for the intrinsic size, e.g. 40 dp at density 2.0 gives 80 px; the
        // cast truncates.
        val size = (sizeDp * context.resources.displayMetrics.density).toInt()
        // The first letter after trimming, upper-cased; a null or blank name gives an empty
        // initial, so only the circle is drawn.
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        return object : Drawable() {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

            override fun draw(canvas: Canvas) {
                val x = bounds.exactCenterX()
                val y = bounds.exactCenterY()
                // Setting a color also resets the paint's alpha, so the alpha from setAlpha is
                // saved and put back after each color change.
                val alpha = paint.alpha
                paint.color = Color.LTGRAY
                paint.alpha = alpha
                // The radius is half the shorter side, so the circle fits inside bounds that are
                // not square.
                canvas.drawCircle(x, y, minOf(bounds.width(), bounds.height()) / 2f, paint)
                paint.color = Color.WHITE
                paint.alpha = alpha
                paint.textSize = bounds.height() / 2f
                // Shifting the baseline by half of ascent plus descent centres the glyph
                // vertically on y.
                canvas.drawText(initial, x, y - (paint.ascent() + paint.descent()) / 2, paint)
            }

            override fun getIntrinsicWidth() = size
            override fun getIntrinsicHeight() = size
            override fun setAlpha(alpha: Int) {
                paint.alpha = alpha
            }
            override fun setColorFilter(colorFilter: ColorFilter?) {
                paint.colorFilter = colorFilter
            }
            override fun getOpacity() = PixelFormat.TRANSLUCENT
        }
    }

    /** The author's name in bold; a section link equal to the name makes it tappable. */
    @JvmStatic
    fun formatTitle(context: Context, item: FeedItem): CharSequence {
        // An item without an author name gets an empty title.
        val name = item.authorDisplayName ?: return ""
        val title = SpannableStringBuilder(TextFormatter.format(name, item.sectionLinks, null, null, "socialCard"))
        // The bold covers the first name.length characters of the formatted text.
        title.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return title
    }

    /** count in the singular string when it is 1, else in the plural one, e.g. "3 likes". */
    @JvmStatic
    fun formatCount(res: Resources, count: Int, singleRes: Int, pluralRes: Int): String =
        res.getString(if (count == 1) singleRes else pluralRes, count)
}
