/*
 * Connectivity as either connected, noting whether over Wi-Fi, or disconnected.
 */
package flipboard.io

sealed class NetworkState

data class NetworkConnected(val wifi: Boolean) : NetworkState()

data object NetworkDisconnected : NetworkState()
