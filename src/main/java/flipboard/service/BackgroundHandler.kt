package flipboard.service

object BackgroundHandler {
    /** Writes out the user's pending changes while the app may still run. */
    @JvmStatic
    fun onAppBackground() {
        FlipboardManager.instance.user().flush()
    }
}
