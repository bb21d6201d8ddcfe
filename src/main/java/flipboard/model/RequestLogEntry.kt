package flipboard.model

import flipboard.service.FlipboardManager

object RequestLogEntry {
    /** True for a request to the app's own server. */
    fun isFlipboardApiRequest(url: String) = url.startsWith(FlipboardManager.instance.serverBaseUrl())
}
