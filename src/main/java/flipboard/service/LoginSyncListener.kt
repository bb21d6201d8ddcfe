package flipboard.service

import flipboard.toolbox.Observer

internal class LoginSyncListener<E, M, A>(private val loginCallback: LoginCallback) : Observer<E, M, A> {
    /**
     * The first failed or successful sync reports login SUCCEEDED and removes this listener from
     * the user, and other states are ignored. A status that is not a HideReasons.SyncStatus fails
     * the cast.
     */
    override fun result(sender: E, syncStatusValue: M, extra: A) {
        val syncStatus = syncStatusValue as HideReasons.SyncStatus
        if (syncStatus == HideReasons.SyncStatus.SYNC_FAILED || syncStatus == HideReasons.SyncStatus.SYNC_SUCCEEDED) {
            (sender as HideReasons).removeObserver(this)
            loginCallback.callback.result(loginCallback.manager, FlipboardManager.LoginResult.SUCCEEDED, null)
            loginCallback.manager.notifications.notifyObservers(FlipboardManager.Message.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
