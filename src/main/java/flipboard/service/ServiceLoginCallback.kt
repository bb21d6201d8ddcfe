/*
 * Response handler for a service login request. On success it copies the returned services and
 * magazines into the account, reports SUCCEEDED and posts an account-updated event. On failure it
 * sorts the result code into one of two failure outcomes.
 */
package flipboard.service

import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.toolbox.ResultCallback
import flipboard.util.Log

class ServiceLoginCallback(private val manager: FlipboardManager, private val callback: ResultCallback) : FlapClient.ResponseHandler() {

    public override fun onSuccess(result: Any?) {
        val userInfo = result as UserInfo
        manager.account.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        manager.account.updateMagazines(userInfo.magazines)
        // The caller's callback runs before the event is posted.
        callback.onResult(manager, FlipboardManager.AccountUpdateResult.SUCCEEDED, null)
        manager.eventBus.post(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_UPDATED, manager.account)
    }

    public override fun onFailure(result: Int, subResults: Int, errorMessage: String) {
        var resultCode = result
        var ermsg = errorMessage
        Log.main.warn("failure [%s]: %s", resultCode, ermsg)
        // When the network is unavailable, the message becomes a localized network-not-available
        // string and the code is forced to 0.
        if (!manager.connectivity.isAvailable()) {
            ermsg = manager.app.resources.getString(R.string.network_not_available)
            resultCode = 0
        }
        // A code of 0 goes to FAILED_WITH_MESSAGE, and any other code to FAILED. For example, code
        // 500 while offline becomes 0 and so gives FAILED_WITH_MESSAGE.
        if (resultCode == 0) {
            callback.onResult(manager, FlipboardManager.AccountUpdateResult.FAILED_WITH_MESSAGE, ermsg)
        } else {
            callback.onResult(manager, FlipboardManager.AccountUpdateResult.FAILED, ermsg)
        }
    }
}
