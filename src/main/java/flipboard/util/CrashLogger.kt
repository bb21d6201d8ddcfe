package flipboard.util

object CrashLogger {

    /** Logs [t] and keeps it among [ExceptionReporter.reports], with [message] as its message. */
    @JvmStatic
    fun log(t: Throwable, severity: ExceptionReporter.Severity, message: String?) = ExceptionReporter.report(t, message, severity)
}
