/*
 * Value pairing a track with a reload number and an optional item request id.
 */
package site.symelin.offerpilot

internal data class CalendarReadRequest(
    val track: String,
    val reload: Int,
    val itemRequestId: Long?,
)
