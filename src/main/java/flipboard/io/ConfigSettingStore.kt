package flipboard.io

import flipboard.model.ConfigSetting

/** Holds the config setting last received. */
object ConfigSettingStore {
    @Volatile
    var current = ConfigSetting()
        private set

    fun update(setting: ConfigSetting) {
        current = setting
    }
}
