package flipboard.service

import java.io.IOException

/** Names and callbacks of the app's server. */
object Flap {
    /** A server static file is named; anything else is a URL. */
    @JvmStatic
    fun isStaticFile(name: String) = !name.startsWith("http")

    /** The language, or for Chinese and Portuguese the whole locale ("zh-TW"). */
    @JvmStatic
    fun getLanguageCode(lang: String, locale: String) = if (lang == "zh" || lang == "pt") locale.replace('_', '-') else lang

    /** The server is down or refuses, with its reason. */
    class ServerMessageException(message: String) : IOException(message)

    interface Callback {
        fun onSuccess(result: Any?)
        fun onFailure(responseString: String)
    }

    interface ResultObserver<T>
}
