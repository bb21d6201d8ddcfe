/*
 * Adapts JsonUtil to the JsonSerializer interface, passing serialization and class-based
 * deserialization straight through.
 */
package flipboard.service

import com.flipboard.json.JsonSerializer
import flipboard.json.JsonUtil

class JsonConverter : JsonSerializer {
    override fun <T> serialize(src: T): String {
        return JsonUtil.toJson(src)
    }

    override fun <T> deserialize(s: String, tClass: Class<T>): T {
        return JsonUtil.fromJson(s, tClass)
    }
}
