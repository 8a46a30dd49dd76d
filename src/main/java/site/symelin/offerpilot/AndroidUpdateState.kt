/*
 * Tracks one release's update progress, starting at Downloading; required holds only for forced
 * releases not rejected.
 */
package site.symelin.offerpilot

internal data class AndroidUpdateState(
    val release: AndroidUpdateRelease,
    val stage: AndroidUpdateStage = AndroidUpdateStage.Downloading,
    val issue: Int? = null,
    val rejected: Boolean = false
) {
    val required: Boolean get() = release.forceUpdate && !rejected
}
