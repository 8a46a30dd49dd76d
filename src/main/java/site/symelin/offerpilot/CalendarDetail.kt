/*
 * Models three calendar detail cases: a new draft with defaulted fields, a wrapped CalendarItem,
 * or a wrapped CalendarEvent.
 */
package site.symelin.offerpilot

sealed interface CalendarDetail {
    data class New(
        val title: String = "",
        val notes: String = "",
        val timezone: String = "Asia/Hong_Kong",
    ) : CalendarDetail

    data class Mine(val item: CalendarItem) : CalendarDetail
    data class Official(val event: CalendarEvent) : CalendarDetail
}
