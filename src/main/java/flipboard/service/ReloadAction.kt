package flipboard.service

class ReloadAction<T>(private val manager: FlipboardManager) : e.c.b_2<T> {

    override fun call(obj: T) {
        // The emitted value is ignored, and every emission reloads feeds.
        manager.reloadFeeds()
    }
}
