package flipboard.experiments

import flipboard.experiment.ExperimentHelper

object ExperimentManager {

    /** Records the groups the server put this user in (experiment id → group). */
    @JvmStatic
    fun update(experiments: Map<String, *>?) {
        experiments?.forEach { (id, group) -> if (group != null) ExperimentHelper.setGroup(id, group.toString()) }
    }
}
