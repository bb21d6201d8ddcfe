/*
 * Rx action that ignores its value, tells the user the network is connected, then reloads feeds.
 */
package flipboard.service

class NetworkResumeAction<T>(private val manager: FlipboardManager) : rx.functions.Action1<T> {

    override fun call(unused: T) {
        manager.user().onNetworkConnected()
        manager.reloadFeeds()
    }
}
