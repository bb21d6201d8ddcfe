package flipboard.io

import flipboard.service.FlipboardManager
import rx.Observable

object SyncManager {
    /** Syncs the current user's state to the server. */
    @JvmStatic
    fun sync(): Observable<String> = FlipboardManager.syncUser(FlipboardManager.instance.user())
}
