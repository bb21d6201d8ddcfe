/*
 * Loads the localized dynamic strings whenever a watched file delivers content, and publishes the
 * chosen map on the manager. On a non-network delivery it first tries a per-locale cache file next
 * to the watched file. Otherwise it parses the full multi-language payload and picks the current
 * locale, then the fallback locale, then "en". The chosen map is then written back to that cache.
 * IOExceptions are logged and reported rather than thrown.
 */
package flipboard.service

import flipboard.json.JsonUtil
import flipboard.json.TypeToken
import flipboard.toolbox.MapUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.CrashLogger
import flipboard.util.ExceptionReporter
import flipboard.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

class DynamicStringsCallback(private val manager: FlipboardManager) : WatchedFile.WatchedFileListener {

    override fun onContent(name: String, data: ByteArray, fromNetwork: Boolean) {
        try {
            val timeStart = System.currentTimeMillis()
            var combined: Map<String, Any>? = null
            val locale = Locale.getDefault()
            val language = locale.language
            val localeStr = locale.toString()
            val fallback = LocaleHelper.determineFallbackLocale(language, localeStr)
            val watchedFile = manager.watchedFiles[name]!!
            // The cache path is the watched file's absolute path with the locale string appended,
            // e.g. /x/strings with locale en_US gives /x/stringsen_US.
            val localFile = File(watchedFile.localFile.absolutePath + localeStr)
            val typeToken = object : TypeToken<Map<String, Any>>() {
            }
            // A cached file holding only the current locale is preferred over parsing every language
            if (!fromNetwork && localFile.exists()) {
                manager.log.debug("Only loading the relevant language")
                val fris = FileInputStream(localFile)
                try {
                    combined = JsonUtil.fromJson(fris, typeToken.type) as Map<String, Any>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    UsageTracker.track(UsageEvent.EventAction.unwanted, "loadDynamicStrings_parseFLObject_ArrayIndexOutOfBoundsException")
                    localFile.delete()
                    combined = null
                }
            }
            // Reached on network deliveries, when no cache file exists, or when the cache failed
            // to parse or held JSON null.
            if (combined == null) {
                manager.log.debug("Have to load all languages this time")
                val locales = JsonUtil.fromJson(data, typeToken.type) as Map<String, Any>?
                if (locales != null) {
                    // Lookup order is the exact locale string (e.g. fr_CA), then the LocaleHelper
                    // fallback, then en. If none is present an empty map is used, so strings are
                    // still set and that empty map is cached.
                    if (locales.containsKey(localeStr)) {
                        combined = MapUtil.getMap(locales, localeStr)
                    } else if (locales.containsKey(fallback)) {
                        combined = MapUtil.getMap(locales, fallback)
                    } else if (locales.containsKey("en")) {
                        combined = MapUtil.getMap(locales, "en")
                    } else {
                        Log.main.warning("unable to find dynamic strings for %s: keys=%s", fallback, locales.keys)
                        combined = android.support.v4.util.ArrayMap<String, Any>()
                    }
                    // Persists only the selected language to the cache path so the next
                    // non-network load can skip parsing every language; it is started here and not
                    // awaited.
                    DynamicStringsWriter(combined, localFile, "write-localized-dynamicstrings").start()
                }
            }
            // Stays null if the payload itself parsed to null, and in that case no cache write was
            // started.
            manager.dynamicStrings = combined
            manager.log.info("Loading strings took %s ms", System.currentTimeMillis() - timeStart)
        } catch (e: IOException) {
            manager.log.warning("failed to parse dynamicStrings.json: %-E", e)
            CrashLogger.log(e, ExceptionReporter.Severity.ERROR, null)
        }
    }

    /**
     * Load failures only log; dynamicStrings is left as it was.
     */
    override fun onError(msg: String) {
        manager.log.warning("fail loading dynamicStrings: %s", msg)
    }

    override fun onRemoteError(msg: String) {
        manager.log.warning("fail loading dynamicStrings, maintenance: %s", msg)
    }
}
