package flipboard.experiment

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

/** The experiment groups this install is in, kept in the preferences under "experiment_<id>". */
object ExperimentHelper {
    private const val PREFIX = "experiment_"
    private var prefs: SharedPreferences? = null
    private val groups = ConcurrentHashMap<String, String>()
    private var discoveryInsert: String? = null

    /** Loads the stored groups; groups set before keep their value. */
    @JvmStatic
    fun initialize(prefs: SharedPreferences) {
        this.prefs = prefs
        for ((key, value) in prefs.all) {
            if (key.startsWith(PREFIX) && value is String) groups.putIfAbsent(key.removePrefix(PREFIX), value)
        }
    }

    @JvmStatic
    fun setGroup(id: String, group: String) {
        if (groups.put(id, group) != group) prefs?.edit()?.putString(PREFIX + id, group)?.apply()
    }

    @JvmStatic
    fun getGroup(id: String): String? = groups[id]

    /** Which follow-discovery insert to show ("0": none). */
    @JvmStatic
    fun setFollowDiscoveryInsert(value: String?) {
        discoveryInsert = value
    }
}
