package flipboard.model

/** An image the server offers in a small and a large size. */
class Image {
    var smallURL: String? = null
    var largeURL: String? = null

    fun getSmallestAvailableUrl(): String? = smallURL ?: largeURL

    /** The largest available URL. */
    fun getImage(): String? = largeURL ?: smallURL
}
