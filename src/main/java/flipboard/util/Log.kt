package flipboard.util

import flipboard.toolbox.StringFormat

/**
 * A named log writing to android.util.Log. Formats are [StringFormat]'s: `%E` takes a Throwable
 * and prints its stack trace, `%-E` its message. Warnings and errors are always written; debug and
 * info only at [minLevel] or above.
 */
class Log private constructor(val name: String) {

    fun debug(format: String, vararg args: Any?) = write(android.util.Log.DEBUG, format, args)

    fun info(format: String, vararg args: Any?) = write(android.util.Log.INFO, format, args)

    fun warn(format: String, vararg args: Any?) = write(android.util.Log.WARN, format, args)

    fun warning(format: String, vararg args: Any?) = write(android.util.Log.WARN, format, args)

    fun error(format: String, vararg args: Any?) = write(android.util.Log.ERROR, format, args)

    fun error(t: Throwable) = write(android.util.Log.ERROR, "%E", arrayOf(t))

    private fun write(level: Int, format: String, args: Array<out Any?>) {
        if (level < android.util.Log.WARN && level < minLevel) return
        android.util.Log.println(level, name, StringFormat.format(format, *args))
    }

    companion object {
        private val logs = HashMap<String, Log>()

        /** The lowest level of debug and info lines that are written. */
        @JvmStatic
        @Volatile
        var minLevel = android.util.Log.INFO

        @JvmField
        val DEFAULT = create(null, "app")

        @JvmField
        val MAIN = create(DEFAULT, "main")

        @JvmField
        val main = MAIN

        /** The log named [name], made under [DEFAULT] on first use. */
        @JvmStatic
        fun getLog(name: String): Log = create(DEFAULT, name)

        /** The log named [name] (one log a name, whatever its [parent]). */
        @JvmStatic
        fun create(parent: Log?, name: String): Log = synchronized(logs) { logs.getOrPut(name) { Log(name) } }
    }
}
