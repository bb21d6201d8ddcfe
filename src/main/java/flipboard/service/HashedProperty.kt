package flipboard.service

/**
 * Holds a property name and the JVM descriptor of its String getter.
 */
internal object HashedProperty {
    internal val name
        get() = "hashed"
    internal val signature
        get() = "<get-hashed>()Ljava/lang/String;"
}
