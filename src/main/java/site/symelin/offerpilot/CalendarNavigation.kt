/*
 * Holds an optional programme, channel and native calendar request; planning-draft sync defaults
 * on.
 */
package site.symelin.offerpilot

internal data class CalendarNavigation(
    val programme: String? = null,
    val channel: String? = null,
    val request: NativeCalendarRequest? = null,
    val syncPlanningDraft: Boolean = true,
)
