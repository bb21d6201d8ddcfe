package flipboard.service

import flipboard.io.Interceptors
import flipboard.io.NetworkManager
import flipboard.model.RequestLogEntry
import flipboard.util.Log

internal class NetworkManagerFactory(private val manager: FlipboardManager) : () -> NetworkManager {

    override fun invoke(): NetworkManager {
        val networkLog = Log.create(Log.DEFAULT, "network")
        // Log lines go to a "network" log created under the default one.
        return NetworkManager(SharedPrefs.get(), { it: String ->
            networkLog.info(it)
        }, listOf<c.u>(object : c.u {
            // Records the URL of every Flipboard API request before passing it on
            override fun a(chain: c.u.a_2): c.ac {
                val originalRequest = chain.a()
                val url = originalRequest.a().toString()
                if (RequestLogEntry.isFlipboardApiRequest(url)) {
                    manager.telemetry.trackNetworkUrl(url)
                }
                // The request is passed on unchanged, and only its URL is recorded.
                return chain.a(originalRequest)
            }
        }, Interceptors.create()), listOfNotNull<c.u>(null), manager.context)
    }
}
