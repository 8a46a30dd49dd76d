package site.symelin.offerpilot

/**
 * One offered release and where its download and install stand; issue is a string resource shown
 * beside the stage. A forced release makes the state required unless a later copy says otherwise.
 */
internal data class AndroidUpdateState(
    val release: AndroidUpdateRelease,
    val stage: AndroidUpdateStage = AndroidUpdateStage.Downloading,
    val issue: Int? = null,
    val required: Boolean = release.forceUpdate,
)
