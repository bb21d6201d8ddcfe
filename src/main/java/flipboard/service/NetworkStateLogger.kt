package flipboard.service

import flipboard.io.NetworkState

class NetworkStateLogger(private val manager: FlipboardManager) : e.c.b_2<NetworkState> {

    override fun call(state: NetworkState) {
        // Logs every network state at debug level.
        manager.log.debug("network " + state)
    }
}
