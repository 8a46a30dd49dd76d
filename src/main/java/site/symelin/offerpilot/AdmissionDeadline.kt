/*
 * Immutable record pairing a deadline's title and date label with detail text.
 */
package site.symelin.offerpilot

internal data class AdmissionDeadline(
    val title: String,
    val dateLabel: String,
    val detail: String
)
