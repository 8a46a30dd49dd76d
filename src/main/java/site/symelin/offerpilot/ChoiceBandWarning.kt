/*
 * Pairs a course key with a band and a status string.
 */
package site.symelin.offerpilot

internal data class ChoiceBandWarning(
    val courseKey: String,
    val band: String,
    val status: String,
)
