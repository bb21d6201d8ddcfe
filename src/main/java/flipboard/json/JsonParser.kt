package flipboard.json

import com.google.gson.JsonParseException
import flipboard.util.Log

/** Reads JSON into classes; [registerTypes] prepares a class's reader before its first use. */
object JsonParser {
    @JvmStatic
    fun registerTypes(vararg types: Class<*>) {
        for (type in types) {
            try {
                JsonUtil.gson.getAdapter(type) // Gson keeps it
            } catch (e: IllegalArgumentException) {
                Log.main.warning("cannot read %s from json: %-E", type.name, e)
            }
        }
    }

    /** The object [json] describes, or null when [json] is not valid for [type]. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = try {
        JsonUtil.gson.fromJson(json, type)
    } catch (e: JsonParseException) {
        Log.main.warning("bad json for %s: %-E", type.name, e)
        null
    }
}
