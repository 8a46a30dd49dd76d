/*
 * Wraps a calendar item's JSON, reading fields once at construction. The kind field picks which
 * keys supply the date and time: custom items read custom_date and custom_time, and all others
 * read planned_date and planned_time.
 */
package site.symelin.offerpilot

import org.json.JSONObject

data class CalendarItem(val data: JSONObject) {
    val id = workspaceText(data, "id")
    val revision = data.optInt("revision", -1)
    val event = data.optJSONObject("event")?.let(::CalendarEvent)
    val eventId = workspaceText(data, "event_id")
    val custom = workspaceText(data, "kind") == "custom"
    /**
     * An embedded event's title wins over the item's own title.
     */
    val title = event?.title ?: workspaceText(data, "title")
    val status = workspaceText(data, "status")
    val notes = data.optString("notes", "")
    val date = calendarDay(workspaceText(data, if (custom) "custom_date" else "planned_date"))
    val time = workspaceText(data, if (custom) "custom_time" else "planned_time")
    val timezone = workspaceText(data, "timezone").ifEmpty { "Asia/Hong_Kong" }
    val needsReview = data.optBoolean("needs_review")
    val overdue = data.optBoolean("overdue")
    val dueSoon = data.optBoolean("due_soon")
}
