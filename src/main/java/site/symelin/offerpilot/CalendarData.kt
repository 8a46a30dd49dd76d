/*
 * Builds a calendar snapshot from a native response. parse returns null unless the events and
 * items arrays exist, calendarOk accepts the response and the admission cycle is "2027_28". Events
 * lacking an id or title are dropped, as are items lacking an id or a positive revision.
 */
package site.symelin.offerpilot

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

internal data class CalendarData(
    val events: List<CalendarEvent>,
    val items: List<CalendarItem>,
    val tracks: List<String>,
    val scope: JSONObject?,
    val today: LocalDate,
) {
    companion object {
        fun parse(response: NativeResponse): CalendarData? {
            val body = response.body
            val rawEvents = body.optJSONArray("events") ?: return null
            val rawItems = body.optJSONArray("items") ?: return null
            if (!calendarOk(response) || workspaceText(body, "admission_cycle") != "2027_28") return null
            // A missing or unparsable server "now" falls back to the device clock in hkTimeZone.
            val today = runCatching {
                Instant.parse(workspaceText(body, "now")).atZone(hkTimeZone).toLocalDate()
            }.getOrElse { LocalDate.now(hkTimeZone) }
            return CalendarData(
                events = workspaceObjects(rawEvents).map(::CalendarEvent).filter { it.id.isNotEmpty() && it.title.isNotEmpty() },
                items = workspaceObjects(rawItems).map(::CalendarItem).filter { it.id.isNotEmpty() && it.revision > 0 },
                tracks = workspaceStrings(body.optJSONArray("available_tracks")),
                scope = body.optJSONObject("selection_scope"),
                today = today,
            )
        }
    }
}
