package flipboard.model

/** An entry of a section's feed, as the server sends it. */
class FeedItem {
    var id: String = ""
    var service: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    var text: String? = null
    var sectionLinks: List<String>? = null
    /** Creation time in seconds. */
    var dateCreated: Long = 0
    var isLiked: Boolean = false
    var image: Image? = null
    var sourceURL: String? = null
    /** The item this one shares, if it is a share. */
    var refersTo: FeedItem? = null
    var commentary = CommentaryResult.Item()
    /** When [commentary] stops being current (ms); 0 until fetched. */
    @Transient
    private var activityExpires = 0L

    val primaryItem: FeedItem get() = refersTo ?: this
    val activityId: String get() = id

    /** The small image when the target fits in 240 px, else the large one. */
    fun getBestUrl(width: Int, height: Int): String? =
        primaryItem.image?.run { if (maxOf(width, height) <= 240) getSmallestAvailableUrl() else getImage() }

    fun shouldFetchActivity(now: Long) = activityExpires < now

    fun setActivity(item: CommentaryResult.Item, expiresAt: Long) {
        commentary = item
        activityExpires = expiresAt
    }

    fun setNewCommentary(item: CommentaryResult.Item) {
        commentary = item
    }
}
