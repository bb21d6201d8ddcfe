// Stand-in for the app maker's own JSON serializer interface (not fetched).
package com.flipboard.json;

public interface JsonSerializer {
    <T> String serialize(T src);

    <T> T deserialize(String s, Class<T> tClass);
}
