/*
 * Rx action that ignores its value and reloads the manager's feeds.
 */
package flipboard.service

class ReloadAction<T>(private val manager: FlipboardManager) : rx.functions.Action1<T> {

    override fun call(unused: T) {
        manager.reloadFeeds()
    }
}
