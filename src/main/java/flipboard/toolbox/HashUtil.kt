package flipboard.toolbox

import java.security.MessageDigest

object HashUtil {

    /** SHA-1 of the UTF-8 bytes of [s], as 40 lowercase hex digits. */
    @JvmStatic
    fun hash(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
