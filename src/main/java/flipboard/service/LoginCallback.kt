/*
 * Handles the result of a login request. On success it builds a new user from the returned
 * UserInfo, installs it on the manager, refreshes magazines and starts a sync. It also registers a
 * LoginSyncListener that reports success to the callback once that user's sync finishes. Failures
 * report FAILED at once with a user-facing message.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.SyncManager
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter

class LoginCallback(
    internal val manager: FlipboardManager,
    internal val callback: Observer<FlipboardManager, FlipboardManager.LoginResult, String?>) : LocaleHelper.ResultCallback<UserInfo>() {
    override fun onSuccess(userInfo: UserInfo) {
        val user = HideReasons(userInfo.userid)
        user.setServices(userInfo.myServices, userInfo.myReadLaterServices)
        user.setMagazines(userInfo.magazines)
        this.manager.setUser(user)
        this.manager.user().refreshMagazines()
        SyncManager.sync().subscribe(ObserverAdapter())
        // Success is not reported here; the listener reports it after the user's first finished
        // sync, whether failed or succeeded.
        this.manager.user().addObserver(LoginSyncListener(this))
    }

    override fun onFailure() {
        val message = this.manager.foregroundContext().resources.getString(R.string.under_construction_msg)
        this.callback.result(this.manager, FlipboardManager.LoginResult.FAILED, message)
    }

    override fun onServerError(code: Int, apiCode: Int, msg: String) {
        val message: String

        // Codes 1102 and 1107 show the server's message only when apiCode is 3111, else a generic
        // unauthorized message; any other code picks a message by whether the network is
        // connected.
        if (code == 1102 || code == 1107) {
            message = if (apiCode == 3111) {
                msg
            } else {
                this.manager.foregroundContext().resources.getString(R.string.generic_unauthorized_err_msg)
            }
        } else {
            message = if (this.manager.networkManager().isConnected()) {
                this.manager.foregroundContext().resources.getString(R.string.please_try_again_later)
            } else {
                this.manager.foregroundContext().resources.getString(R.string.fl_account_login_failed_offline_message)
            }
        }

        this.callback.result(this.manager, FlipboardManager.LoginResult.FAILED, message)
    }
}
