package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.provider.Settings
import android.util.DisplayMetrics
import java.util.UUID
import kotlin.math.roundToInt

object LayoutUtils {
    /** When set, [findActivity] throws for a context that wraps no activity instead of returning null. */
    @JvmField
    var checksEnabled = true

    /** The app's display metrics, cached at start. */
    @JvmField
    var displayMetrics: DisplayMetrics? = null

    /** The device's ANDROID_ID, or a random id kept in the app's preferences when the device has none. */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let { return it }
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    @JvmStatic
    fun getScreenWidth(): Int = (displayMetrics ?: Resources.getSystem().displayMetrics).widthPixels

    /** Mixes two ARGB colours channel by channel: ratio 0 gives [a], 1 gives [b]. */
    @JvmStatic
    fun blendColors(a: Int, b: Int, ratio: Float): Int {
        var result = 0
        for (shift in 0..24 step 8) {
            val mixed = ((a ushr shift and 0xff) * (1 - ratio) + (b ushr shift and 0xff) * ratio).roundToInt()
            result = result or (mixed shl shift)
        }
        return result
    }

    /** The activity [context] is or wraps. */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        check(!checksEnabled) { "no activity in $context" }
        return null
    }
}
