package flipboard.service

import flipboard.toolbox.Observer

/**
 * Same as LoginSyncListener, but it takes the manager and callback directly. The first finished
 * sync state reports SUCCEEDED.
 */
class AccountSyncListener<E, M, A>(
    private val manager: FlipboardManager,
    private val callback: Observer<FlipboardManager, FlipboardManager.LoginResult, String?>) : Observer<E, M, A> {
    override fun result(sender: E, syncStatusValue: M, extra: A) {
        val syncStatus = syncStatusValue as HideReasons.SyncStatus
        if (syncStatus == HideReasons.SyncStatus.SYNC_FAILED || syncStatus == HideReasons.SyncStatus.SYNC_SUCCEEDED) {
            (sender as HideReasons).removeObserver(this)
            this.callback.result(this.manager, FlipboardManager.LoginResult.SUCCEEDED, null)
            this.manager.notifications.notifyObservers(FlipboardManager.Message.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
