// Stand-in for the app maker's own serializer registry (not fetched): holds the serializer the app sets.
package com.flipboard.serialization;

import com.flipboard.json.JsonSerializer;

public final class JsonSerializerRegistry {
    private static volatile JsonSerializer serializer;

    private JsonSerializerRegistry() {
    }

    public static void setJsonSerializer(JsonSerializer jsonSerializer) {
        serializer = jsonSerializer;
    }

    public static JsonSerializer getJsonSerializer() {
        return serializer;
    }
}
