/*
 * Reads JSON through one shared Gson instance: the byte-array and TypeToken forms feed a stream,
 * and the stream form reads and closes it through use, so all of them share one error handling.
 */
package flipboard.json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type

/** JSON reading and writing with Gson; malformed input read from bytes or streams throws IOException. */
object JsonUtil {
    @JvmField
    val gson = Gson()

    /**
     * Unlike the stream form, parse errors here escape as Gson's unchecked JsonParseException.
     */
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)

    @JvmStatic
    fun fromJson(input: InputStream, type: Type): Any? = try {
        input.reader().use { gson.fromJson<Any>(it, type) }
    } catch (e: JsonParseException) {
        throw IOException(e)
    }

    @JvmStatic
    fun fromJson(bytes: ByteArray, type: Type): Any? = fromJson(ByteArrayInputStream(bytes), type)

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, token: TypeToken<T>): T? = fromJson(bytes, token.type) as T?

    @JvmStatic
    fun toJson(o: Any?): String = gson.toJson(o)
}
