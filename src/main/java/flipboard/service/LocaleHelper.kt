package flipboard.service

object LocaleHelper {
    /** The language of a locale with a country ("en_GB" → "en"), else "en". */
    fun determineFallbackLocale(language: String, locale: String) = if ('_' in locale) language else "en"

    abstract class ResultCallback<T> {
        abstract fun onSuccess(result: T)
        abstract fun onFailure()
        /** The server refused: its [code], [apiCode] and message. */
        abstract fun onServerError(code: Int, apiCode: Int, msg: String)
    }
}
