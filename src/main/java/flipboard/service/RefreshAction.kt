package flipboard.service

import rx.functions.Action1

/**
 * Ignores the emitted value and tells the manager to refresh.
 */
internal class RefreshAction<T>(private val manager: FlipboardManager) : Action1<T> {
    override fun call(unused: T) {
        manager.refresh()
    }
}
