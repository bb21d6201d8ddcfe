package flipboard.model

import flipboard.service.FlipboardManager

object RequestLogEntry {
    private val API_ROUTES = Regex("(static/|commentary|sections/|users/|social/).*")

    /** True for a request to an API route of the app's own server (not its images or pages). */
    fun isFlipboardApiRequest(url: String): Boolean {
        val base = FlipboardManager.instance.serverBaseUrl()
        return url.startsWith(base) && url.substring(base.length).matches(API_ROUTES)
    }
}
