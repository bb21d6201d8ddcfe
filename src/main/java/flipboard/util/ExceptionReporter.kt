/*
 * Logs each reported throwable with its stack trace, and keeps a bounded, lock-guarded history
 * that is read as a snapshot list.
 */
package flipboard.util

/** Logs caught exceptions and keeps the last [MAX_REPORTS] of them. */
object ExceptionReporter {
    const val MAX_REPORTS = 20

    enum class Severity { ERROR }

    class Report(val throwable: Throwable, val message: String?, val severity: Severity)

    private val recent = ArrayDeque<Report>()

    val reports: List<Report>
        get() = synchronized(recent) { recent.toList() }

    @JvmStatic
    @JvmOverloads
    fun report(t: Throwable, message: String?, severity: Severity = Severity.ERROR) {
        // %E makes StringFormat print the full stack trace; a null message is logged as empty.
        Log.main.error("%s: %s %E", severity, message ?: "", t)
        synchronized(recent) {
            recent.addLast(Report(t, message, severity))
            // Once the history is over MAX_REPORTS, the oldest report goes: the 21st report evicts
            // the first.
            if (recent.size > MAX_REPORTS) recent.removeFirst()
        }
    }
}
