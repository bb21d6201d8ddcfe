/*
 * Rx predicate passing only network states that are NetworkConnected.
 */
package flipboard.service

import flipboard.io.NetworkConnected
import flipboard.io.NetworkState

object NetworkTypeFilter : rx.functions.Func1<NetworkState, Boolean> {

    override fun call(state: NetworkState): Boolean {
        return state is NetworkConnected
    }
}
