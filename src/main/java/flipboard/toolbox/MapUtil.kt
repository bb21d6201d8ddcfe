package flipboard.toolbox

object MapUtil {

    /** The value under [key] when it is itself a map, else null. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any>? = map?.get(key) as? Map<String, Any>
}
