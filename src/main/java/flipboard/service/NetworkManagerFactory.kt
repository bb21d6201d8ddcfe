/*
 * Factory function that builds the NetworkManager from shared preferences and a logger writing to
 * the "network" log. It passes an interceptor list holding a URL-tracking interceptor followed by
 * the one from Interceptors.create(), plus a second, empty interceptor list.
 */
package flipboard.service

import flipboard.io.Interceptors
import flipboard.io.NetworkManager
import flipboard.model.RequestLogEntry
import flipboard.util.Log

internal class NetworkManagerFactory(private val manager: FlipboardManager) : () -> NetworkManager {

    override fun invoke(): NetworkManager {
        val networkLog = Log.create(Log.DEFAULT, "network")
        return NetworkManager(SharedPrefs.get(), { networkLog.info(it) }, listOf<okhttp3.Interceptor>(object : okhttp3.Interceptor {
            // Records the URL of every Flipboard API request before passing it on
            override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                val originalRequest = chain.request()
                val url = originalRequest.url().toString()
                // Only URLs that RequestLogEntry classifies as API requests reach telemetry.
                if (RequestLogEntry.isFlipboardApiRequest(url)) {
                    manager.telemetry.trackNetworkUrl(url)
                }
                // The request is forwarded unchanged, so tracking does not alter the call.
                return chain.proceed(originalRequest)
            }
        }, Interceptors.create()), emptyList<okhttp3.Interceptor>(), manager.context)
    }
}
