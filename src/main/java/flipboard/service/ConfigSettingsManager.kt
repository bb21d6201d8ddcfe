package flipboard.service

import flipboard.io.ConfigSettingStore
import flipboard.model.ConfigSetting
import rx.Observable
import rx.subjects.PublishSubject

/** Hands out new config settings as they arrive; the current one is kept by ConfigSettingStore. */
class ConfigSettingsManager private constructor() {
    private val changes = PublishSubject.create<ConfigSetting>()

    fun observeChanges(): Observable<ConfigSetting> = changes.asObservable()

    fun update(setting: ConfigSetting) = changes.onNext(setting)

    companion object {
        private val manager = ConfigSettingsManager()

        @JvmStatic
        fun getInstance() = manager

        @JvmStatic
        fun getConfigSetting() = ConfigSettingStore.current
    }
}
