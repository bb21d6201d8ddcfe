package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity

object TextFormatter {

    /**
     * The text with tappable spans: each http(s) address in it opens that address, and the first
     * occurrence of each link (a section's name, e.g. "#travel") opens that section. Each opened
     * screen gets navFrom.
     */
    @JvmStatic
    fun format(text: String, links: List<*>?, section: Any?, item: Any?, navFrom: String): CharSequence {
        val out = SpannableString(text)
        for (match in Regex("https?://[^\\s<>\"]*[^\\s<>\".,;:!?)]").findAll(text)) {
            span(out, match.range.first, match.range.last + 1, navFrom) { Intent(Intent.ACTION_VIEW, Uri.parse(match.value)) }
        }
        links?.filterIsInstance<String>()?.forEach { link ->
            val start = if (link.isEmpty()) -1 else text.indexOf(link)
            if (start >= 0) {
                span(out, start, start + link.length, navFrom) { Intent(it, SectionActivity::class.java).putExtra("title", link) }
            }
        }
        return out
    }

    private fun span(text: SpannableString, start: Int, end: Int, navFrom: String, intent: (Context) -> Intent) {
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                widget.context.startActivity(intent(widget.context).putExtra(FlipboardActivity.EXTRA_NAV_FROM, navFrom))
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
