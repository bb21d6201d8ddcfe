/*
 * True for null or zero-length text, so callers need no separate null check.
 */
package flipboard.toolbox

object StringUtil {

    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.isEmpty()
}
