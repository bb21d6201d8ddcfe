package flipboard.model

/** A section as listed in the user's table of contents. */
class TocSection {
    var remoteid: String? = null
    var title: String? = null
}
