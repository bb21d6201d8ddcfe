/*
 * Rx action run for each new ConfigSetting: it first syncs the manager's user if that user needs a
 * sync, then stores the setting in ConfigSettingStore.
 */
package flipboard.service

import flipboard.io.ConfigSettingStore
import flipboard.model.ConfigSetting

class ConfigSettingListener(private val manager: FlipboardManager) : rx.functions.Action1<ConfigSetting> {

    override fun call(configSetting: ConfigSetting) {
        if (manager.user().needsSync()) {
            FlipboardManager.syncUser(manager.user())
        }
        ConfigSettingStore.update(configSetting)
    }
}
