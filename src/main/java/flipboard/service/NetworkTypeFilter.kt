package flipboard.service

import flipboard.io.NetworkConnected
import flipboard.io.NetworkState

object NetworkTypeFilter : e.c.g<NetworkState, Boolean> {

    override fun call(state: NetworkState): Boolean {
        // True only for NetworkConnected states.
        return state is NetworkConnected
    }
}
