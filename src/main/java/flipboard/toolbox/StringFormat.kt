package flipboard.toolbox

import java.io.PrintWriter
import java.io.StringWriter
import java.util.IllegalFormatException

object StringFormat {
    private val SPEC = Regex("%-?E|%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[a-zA-Z%]")

    /**
     * String.format, where `%E` takes a Throwable and prints its stack trace and `%-E` its message.
     * A format that does not fit its arguments gives the format followed by the arguments.
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        if (args.isEmpty()) return format
        val values = Array<Any?>(args.size) { args[it] }
        var n = 0
        val converted = SPEC.replace(format) { m ->
            when (m.value) {
                "%%", "%n" -> m.value
                "%E", "%-E" -> {
                    val t = values.getOrNull(n)
                    if (t is Throwable) values[n] = if (m.value == "%E") stackTrace(t) else t.message ?: t.toString()
                    n++
                    "%s"
                }
                else -> { n++; m.value }
            }
        }
        return try {
            String.format(converted, *values)
        } catch (e: IllegalFormatException) {
            format + " " + args.contentToString()
        }
    }

    private fun stackTrace(t: Throwable): String {
        val out = StringWriter()
        t.printStackTrace(PrintWriter(out))
        return out.toString()
    }
}
