package flipboard.util

/** Logs caught exceptions and keeps the last [MAX_REPORTS] of them. */
object ExceptionReporter {
    const val MAX_REPORTS = 20

    enum class Severity { INFO, WARNING, ERROR, FATAL }

    class Report(val throwable: Throwable, val message: String?, val severity: Severity)

    private val recent = ArrayDeque<Report>()

    val reports: List<Report>
        get() = synchronized(recent) { recent.toList() }

    @JvmStatic
    @JvmOverloads
    fun report(t: Throwable, message: String?, severity: Severity = Severity.ERROR) {
        val line = "%s: %s %E"
        if (severity >= Severity.ERROR) Log.main.error(line, severity, message ?: "", t) else Log.main.warning(line, severity, message ?: "", t)
        synchronized(recent) {
            recent.addLast(Report(t, message, severity))
            if (recent.size > MAX_REPORTS) recent.removeFirst()
        }
    }
}
