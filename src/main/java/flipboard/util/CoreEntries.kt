package flipboard.util

/** The screens any launch of the app can open. */
object CoreEntries {
    @JvmField
    val ENTRIES = listOf("launch", "toc", "home_carousel", "section")
}
