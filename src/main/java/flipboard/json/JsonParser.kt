package flipboard.json

import com.google.gson.JsonParseException
import flipboard.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Reads JSON into classes; [registerTypes] prepares a class's reader before its first use. */
object JsonParser {
    private val registered = ConcurrentHashMap.newKeySet<Class<*>>()

    @JvmStatic
    fun registerTypes(vararg types: Class<*>) {
        for (type in types) {
            try {
                if (registered.add(type)) JsonUtil.gson.getAdapter(type)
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
