package flipboard.activities

/**
 * The settings page.
 */
class SettingsFragment : BaseFragment() {

    companion object {
        /** The app version assumed when none is stored. */
        const val APP_VERSION_DEFAULT = "0.0"
    }
}
