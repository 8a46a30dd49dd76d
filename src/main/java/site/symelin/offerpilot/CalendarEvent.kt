/*
 * Wraps an official event's JSON, reading each field once at construction, and turns the period,
 * dates, times, status and timezone into one display label. Dates are dropped when the status is
 * tba. The label falls back from the official period, to a date range, to a to-be-announced text.
 */
package site.symelin.offerpilot

import java.time.LocalDate
import org.json.JSONObject

data class CalendarEvent(val data: JSONObject) {
    val id = workspaceText(data, "id")
    val title = workspaceText(data, "title")
    val dateStatus = workspaceText(data, "date_status")
    /**
     * A tba status nulls both dates even when the JSON has them, so dateLabel shows the
     * to-be-announced text unless a period is set.
     */
    val start: LocalDate? = calendarDay(workspaceText(data, "start_date")).takeIf { dateStatus != "tba" }
    val end: LocalDate? = calendarDay(workspaceText(data, "end_date")).takeIf { dateStatus != "tba" }
    val startTime = workspaceText(data, "start_time")
    val endTime = workspaceText(data, "end_time")
    val period = workspaceText(data, "official_period")
    val timezone = workspaceText(data, "timezone").ifEmpty { "Asia/Hong_Kong" }
    val type = workspaceText(data, "type")
    val track = workspaceText(data, "followup_group")
    val subject = workspaceText(data, "exam_subject")
    /**
     * A follow-up group takes precedence over the pathway list, and an empty list falls back to
     * the single pathway field, which may itself be empty.
     */
    val pathways = if (track.isNotEmpty()) listOf(track) else {
        workspaceStrings(data.optJSONArray("applicable_pathways"))
            .ifEmpty { listOf(workspaceText(data, "pathway")) }
    }
    val institutions = workspaceStrings(data.optJSONArray("institution_ids"))
    val programmes = workspaceStrings(data.optJSONArray("programme_keys"))
    val sharedId = workspaceText(data, "shared_event_id").ifEmpty { id }
    val information = type == "information"

    // Not cancelled, and either an official period or an unconfirmed follow-up track.
    val referenceOnly = dateStatus != "cancelled" && period.isNotEmpty() ||
        dateStatus != "cancelled" && track.isNotEmpty() && dateStatus != "confirmed"

    internal fun dateLabel(language: AppLanguage, copy: AppTextCatalog): String {
        val zone = calendarZoneText(timezone, copy)
        if (period.isNotEmpty()) {
            val periodText = copy.translate(period)
            return if (track.isNotEmpty()) "$periodText · $zone" else periodText
        }
        val firstDate = start ?: return copy.translate("日期待公布")
        val startPart = listOf(calendarDateText(firstDate, language), startTime)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        // An end on the start day with a time shows only that time, and other ends show the date
        // plus any time.
        var endPart = end?.takeIf { it != firstDate || endTime.isNotEmpty() }?.let { endDate ->
            if (endDate == firstDate && endTime.isNotEmpty()) {
                endTime
            } else {
                listOf(calendarDateText(endDate, language), endTime)
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
            }
        }
        // approximate_end only wraps an end part that exists.
        if (endPart != null && data.optBoolean("approximate_end")) {
            endPart = copy.format("約 {0}", endPart)
        }
        val value = endPart?.let { "$startPart ${copy.translate("至")} $it" } ?: startPart
        return "${if (dateStatus == "tentative") copy.format("{0}（暫定）", value) else value} · $zone"
    }
}
