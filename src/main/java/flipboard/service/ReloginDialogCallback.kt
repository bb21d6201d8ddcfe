/*
 * Dialog callback that asks the user to log in again to a service. Cancel and negative both clear
 * manager.reloginShowing. Positive opens ServiceLoginActivity for that service and clears the flag
 * only when that activity returns. On RESULT_OK it compares the account before and after login: a
 * matching user id updates the account, a different one triggers onAccountChanged. All open
 * SectionActivity screens are then finished.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.DialogCallback

class ReloginDialogCallback internal constructor(
    private val manager: FlipboardManager,
    private val service: String,
    private val activity: FlipboardActivity) : DialogCallback() {

    override fun onCancel(dialog: DialogFragment) {
        super.onCancel(dialog)
        manager.reloginShowing = false
    }

    override fun doNegativeClickAction(dialog: DialogFragment) {
        super.doNegativeClickAction(dialog)
        manager.reloginShowing = false
    }

    override fun doPositiveClickAction(dialog: DialogFragment) {
        super.doPositiveClickAction(dialog)
        val user = manager.user()
        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", service)
        intent.putExtra("viewSectionAfterSuccess", true)
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
        // Captured before launch so the result can tell a re-authenticated account from a switched
        // one.
        val oldAccount = user.getAccount(service)
        activity.launchForResult(intent, 200, object : FlipboardActivity.ActivityResultListener {
            override fun onActivityResult(resultCode: Int, data: Intent?) {
                // Cleared whatever the result code is.
                manager.reloginShowing = false
                if (resultCode == Activity.RESULT_OK) {
                    val newAccount = user.getAccount(service)
                    manager.log.debug("relogin succeeded: old=%s, new=%s", oldAccount, newAccount)
                    // A different account for the same service replaces the old one entirely
                    if (oldAccount == null || newAccount == null || oldAccount.userId() == newAccount.userId()) {
                        // Taken when either account is null or the user ids match, e.g. old userId
                        // 42 and new userId 42.
                        user.updateAccount(newAccount)
                    } else {
                        user.onAccountChanged(service)
                    }
                    // Runs only on RESULT_OK; the return keeps the failure log below for every
                    // other result code.
                    FlipboardActivity.forEachActivity(SectionActivity::class.java, FinishSectionCallback)
                    return
                }
                manager.log.debug("relogin failed: %s", service)
            }
        })
    }
}
