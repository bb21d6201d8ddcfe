/*
 * Rx subscriber for an account creation response. It reports null or unsuccessful responses as
 * failures with a message. On success it updates experiments, switches the manager to a new user
 * when the id differs, applies services and magazines, then reports SUCCEEDED and posts an
 * account-created event.
 */
package flipboard.service

import flipboard.app.R
import flipboard.experiments.ExperimentManager
import flipboard.model.UserInfo
import flipboard.toolbox.ResultCallback
import flipboard.toolbox.rx.Subscriber

class UserInfoSubscriber(private val manager: FlipboardManager, private val callback: ResultCallback) : Subscriber<Any>() {
    override fun onNext(value: Any?) {
        val userInfo = value as UserInfo?
        if (userInfo == null) {
            // A null response is reported with a fixed message.
            callback.onResult(manager, FlipboardManager.AccountCreateResult.FAILED_WITH_MESSAGE, "Unexpected null response from flap")
        } else if (!userInfo.success) {
            // A failure without an error message is reported with an empty string.
            callback.onResult(manager, FlipboardManager.AccountCreateResult.FAILED_WITH_MESSAGE, userInfo.errormessage ?: "")
        } else {
            // Update our experiments before applying the results.
            ExperimentManager.update(userInfo.experiments)

            // Apply results
            val info = userInfo.userInfo ?: userInfo
            // The nested user info is preferred when present, and otherwise the top-level object
            // is used.
            val currentUid = manager.account.userId

            // A different user id first applies a new HideReasons for that id and clears the
            // account, so the previous user's services and magazines are not mixed into the new
            // ones.
            if (info.userid != currentUid) {
                manager.applyUser(HideReasons(info.userid))
                manager.account.clear()
            }

            manager.account.updateServices(info.myServices, info.myReadLaterServices)
            manager.account.updateMagazines(info.magazines)

            // The callback receives the applied info before the event is posted.
            callback.onResult(manager, FlipboardManager.AccountCreateResult.SUCCEEDED, info)
            manager.eventBus.post(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_CREATED, manager.account)
        }
    }

    override fun onError(e: Throwable) {
        // Every error, whatever its cause, is reported as network-not-available.
        callback.onResult(manager, FlipboardManager.AccountCreateResult.FAILED_WITH_MESSAGE, manager.app.resources.getString(R.string.network_not_available))
    }
}
