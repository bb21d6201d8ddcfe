package flipboard.service

import flipboard.json.JsonParser

/** The app's settings from the server's config.json; defaults until it is read. */
class AppConfig {
    /** Seconds between magazine refreshes. */
    var MagazineFetchInterval = 600
    /** Seconds in the background before the network pauses (on mobile, on Wi-Fi). */
    var PauseNetworkAfterBackgroundedDelay = 60
    var PauseNetworkAfterBackgroundedDelayWifi = 300
    /** Languages the system font covers (before API 21). */
    var SystemFontLanguages: List<String>? = null

    companion object : WatchedFile.WatchedFileListener {
        @Volatile
        private var current = AppConfig()
        private var watcher: FlipboardManager? = null

        /** The last config read; the first call for a manager watches config.json. */
        @JvmStatic
        fun get(): AppConfig {
            val manager = FlipboardManager.instance
            if (watcher !== manager) {
                watcher = manager
                manager.watchFile("config.json", this)
            }
            return current
        }

        override fun onContent(filePath: String, bytes: ByteArray, fromNetwork: Boolean) {
            JsonParser.fromJson(String(bytes), AppConfig::class.java)?.let { current = it }
        }

        override fun onError(message: String) {
            FlipboardManager.instance.log.warning("fail loading config: %s", message)
        }

        override fun onRemoteError(message: String) {
            FlipboardManager.instance.log.warning("fail loading config, maintenance: %s", message)
        }
    }
}
