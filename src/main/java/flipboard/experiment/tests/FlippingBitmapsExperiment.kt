package flipboard.experiment.tests

import flipboard.experiment.Bucketing
import flipboard.experiment.ExperimentHelper
import flipboard.service.FlipboardManager

/** Whether flips let go of their bitmaps: two groups of 10 buckets out of 100; other udids are in none. */
object FlippingBitmapsExperiment {
    private const val EXPERIMENT_ID = 300

    enum class Group(val lowerBound: Int, val upperBound: Int, val unloadFlippingBitmaps: Boolean) {
        UNLOAD(1, 10, true),
        CONTROL(11, 20, false)
    }

    /** The group of the current udid (recorded with ExperimentHelper), or null. */
    @JvmStatic
    fun currentGroup(): Group? {
        val udid = FlipboardManager.instance.udid
        val group = Group.values().firstOrNull {
            Bucketing.isInGroup(EXPERIMENT_ID, udid, 100, it.lowerBound, it.upperBound)
        }
        group?.let { ExperimentHelper.setGroup("$EXPERIMENT_ID", "${it.ordinal + 1}") }
        return group
    }
}
