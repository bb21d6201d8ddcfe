package flipboard.experiment

import flipboard.toolbox.HashUtil

object Bucketing {

    /**
     * Puts [udid] in a bucket 1..[bucketCount] that depends only on it and [experimentId], and
     * tells whether that bucket lies in [lower]..[upper]. A missing udid is in no group.
     */
    @JvmStatic
    fun isInGroup(experimentId: Int, udid: String?, bucketCount: Int, lower: Int, upper: Int): Boolean {
        if (udid == null || bucketCount <= 0) return false
        val bucket = (HashUtil.hash("$experimentId:$udid").substring(0, 8).toLong(16) % bucketCount).toInt() + 1
        return bucket in lower..upper
    }
}
