package flipboard.util

object CrashLogger {

    /** Logs [t] and keeps it among [ExceptionReporter.reports], with [extra] as its message. */
    @JvmStatic
    fun log(t: Throwable, severity: ExceptionReporter.Severity, extra: String?) = ExceptionReporter.report(t, extra, severity)
}
