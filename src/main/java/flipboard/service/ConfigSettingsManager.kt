package flipboard.service

import flipboard.io.ConfigSettingStore
import flipboard.json.JsonParser
import flipboard.model.ConfigSetting
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Hands on the config settings that come with the server's config.json, each time it is read;
 * the current one is kept by ConfigSettingStore.
 */
class ConfigSettingsManager private constructor() : WatchedFile.WatchedFileListener {
    private val changes = BehaviorSubject.create<ConfigSetting>()

    /** Watches config.json for the running manager; a subscriber gets the last setting read, then each new one. */
    fun observeChanges(): Observable<ConfigSetting> {
        FlipboardManager.instance.watchFile("config.json", this)
        return changes.asObservable()
    }

    fun update(setting: ConfigSetting) = changes.onNext(setting)

    override fun onContent(filePath: String, bytes: ByteArray, fromNetwork: Boolean) {
        JsonParser.fromJson(String(bytes), ConfigSetting::class.java)?.let { update(it) }
    }

    override fun onError(message: String) {
        FlipboardManager.instance.log.warning("fail loading config settings: %s", message)
    }

    override fun onRemoteError(message: String) {
        FlipboardManager.instance.log.warning("fail loading config settings, maintenance: %s", message)
    }

    companion object {
        private var instance: ConfigSettingsManager? = null
        private var owner: FlipboardManager? = null

        /** One for the running app, that is for its FlipboardManager. */
        @JvmStatic
        @Synchronized
        fun getInstance(): ConfigSettingsManager {
            if (owner !== FlipboardManager.instance) {
                owner = FlipboardManager.instance
                instance = ConfigSettingsManager()
            }
            return instance!!
        }

        @JvmStatic
        fun getConfigSetting() = ConfigSettingStore.current
    }
}
