package flipboard.app

/**
 * Resource ids read by Java code that styles views.
 */
object ResourceIds {

    object Styleable {
        @JvmField
        val SlidingTitleLayout: IntArray = R.styleable.SlidingTitleLayout
    }
}
