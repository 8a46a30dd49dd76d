/*
 * Holds a numeric id, an optional item id, and a reminder-settings flag that defaults to false.
 */
package site.symelin.offerpilot

data class NativeCalendarRequest(
    val id: Long,
    val itemId: String? = null,
    val openReminderSettings: Boolean = false
)
