package flipboard.util

/** The ways into the app from outside it. */
object ExtraEntries {
    @JvmField
    val ENTRIES = listOf("widget", "flipit_redirect")
}
