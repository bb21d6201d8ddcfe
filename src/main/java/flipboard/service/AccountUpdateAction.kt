/*
 * Pushes a fetched UserInfo's services and magazines into the manager's account, then posts an
 * account-updated event. The result must be a UserInfo, or the cast throws.
 */
package flipboard.service

import flipboard.model.UserInfo
import rx.functions.Action1

class AccountUpdateAction<T>(private val manager: FlipboardManager) : Action1<T> {
    override fun call(result: T) {
        val userInfo = result as UserInfo
        manager.account.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        manager.account.updateMagazines(userInfo.magazines)
        manager.eventBus.post(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_UPDATED, manager.account)
    }
}
