/*
 * Decides whether home carousel pages are centered by bucketing the device udid for experiment
 * 322, and records the chosen group with ExperimentHelper.
 */
package flipboard.experiment

import flipboard.service.FlipboardManager

object CarouselExperiment {

    @JvmStatic
    val isCenterPagesEnabled: Boolean
        get() {
            val experimentId = 322
            val udid = FlipboardManager.instance.udid
            // The first enum entry whose range Bucketing.isInGroup accepts for the udid, with 100
            // passed alongside the bounds, picks the group. A udid matching no range returns false
            // and records no group.
            val group = CarouselGroup.values().firstOrNull { carouselGroup ->
                Bucketing.isInGroup(experimentId, udid, 100,
                    carouselGroup.lowerBound, carouselGroup.upperBound)
            }

            return if (group != null) {
                // The group is recorded on every read of the property; for example, a udid in
                // CONTROL_1's range records group "2" and returns false.
                ExperimentHelper.setGroup("$experimentId", group.groupId.toString())
                group.centerPages
            } else {
                false
            }
        }

    /**
     * Ranges 1–10, 81–90 and 91–100 are listed, and only the first has centerPages set to true.
     */
    private enum class CarouselGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val centerPages: Boolean) {

        // Center home carousel pages
        CENTER_HOME_CAROUSEL_PAGES(1, 10, 1, true),
        CONTROL_1(81, 90, 2, false),
        CONTROL_2(91, 100, 3, false)
    }
}
