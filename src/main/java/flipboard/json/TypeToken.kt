package flipboard.json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Captures a generic type: make an anonymous subclass, `object : TypeToken<List<X>>() {}`, and read [type]. */
abstract class TypeToken<T> {
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
