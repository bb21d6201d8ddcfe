/*
 * Rx action that writes each network state to the manager's debug log.
 */
package flipboard.service

import flipboard.io.NetworkState

class NetworkStateLogger(private val manager: FlipboardManager) : rx.functions.Action1<NetworkState> {

    override fun call(state: NetworkState) {
        manager.log.debug("network " + state)
    }
}
