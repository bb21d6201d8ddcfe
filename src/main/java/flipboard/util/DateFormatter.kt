/*
 * Formats a timestamp relative to now, and switches to a calendar date once it is a week or more
 * in the past.
 */
package flipboard.util

import android.content.Context
import android.text.format.DateUtils

object DateFormatter {

    /** "5 min. ago" style within a week (abbreviated or not), else the date. */
    @JvmStatic
    fun formatDate(context: Context, millis: Long, abbreviated: Boolean): CharSequence {
        val now = System.currentTimeMillis()
        // A future time gives a negative difference, so it also takes the relative branch.
        return if (now - millis < DateUtils.WEEK_IN_MILLIS) {
            // Minutes are the smallest unit shown, so times under a minute apart are not shown in
            // seconds.
            DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS,
                if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
        } else {
            DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE or (if (abbreviated) DateUtils.FORMAT_ABBREV_ALL else 0))
        }
    }
}
