/*
 * Turns raw task fields into a reminder item and converts reminder routes to and from
 * calendar-reminder URIs. nativeReminderItem filters by status and kind and picks which date of an
 * official event to use, then hands off to parseReminderItem, which validates the title, date
 * shape and zone before parsing. The URI builder and the URI parser share one path layout: scope,
 * then cycle, then item id.
 */
package site.symelin.offerpilot

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

val nativeReminderOffsetOptions = listOf(0, 1, 3, 7)

val nativeReminderItemId = Regex("[a-f0-9]{32}")

val nativeReminderCycleId = Regex("[0-9]{4}_[0-9]{2}")

val nativeReminderScopeId = nativeReminderItemId

val nativeReminderOwnerId = Regex("[a-f0-9]{64}")

internal val ReminderMorning = LocalTime.of(9, 0)

private val ReminderZones = ZoneId.getAvailableZoneIds()

private val ReminderDate = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

private val ReminderUri =
    Regex("offerpilot://calendar-reminder/([a-f0-9]{32})/([0-9]{4}_[0-9]{2})/([a-f0-9]{32})")

fun nativeReminderItem(
    kind: String?,
    status: String?,
    title: String?,
    date: String?,
    time: String?,
    timezone: String?,
    event: NativeReminderOfficialDate? = null,
): NativeReminderItem? {
    if (status != "todo" && status != "doing") return null
    return if (kind == "custom") {
        parseReminderItem(title, date, time, timezone, false)
    } else if (kind != "official" || event?.status != "confirmed" || event.precision !in setOf("date", "datetime")) {
        null
    } else {
        // True when there is no end date. Then only a deadline is accepted, and it uses its start
        // date and time. A window with an end date uses its end date and time.
        val selectWindowStart = event.endDate.isNullOrEmpty()
        if (event.type != "deadline" && (event.type != "window" || selectWindowStart)) {
            null
        } else if (!selectWindowStart && event.approximateEnd) {
            null
        } else {
            parseReminderItem(
                event.title ?: title,
                if (selectWindowStart) event.startDate else event.endDate,
                if (selectWindowStart) event.startTime else event.endTime,
                event.timezone,
                true,
            )
        }
    }
}

fun parseReminderItem(
    title: String?,
    date: String?,
    time: String?,
    zone: String?,
    official: Boolean,
): NativeReminderItem? {
    // The regex checks only the shape, so a value like month 13 still reaches LocalDate.parse and
    // is turned into null by the catch. A null time means a date-only item.
    if (title.isNullOrBlank() || date?.matches(ReminderDate) != true || zone == null || zone !in ReminderZones) return null
    return try {
        NativeReminderItem(title, LocalDate.parse(date), time?.let(LocalTime::parse), ZoneId.of(zone), official)
    } catch (_: DateTimeException) {
        null
    }
}

fun nativeReminderRouteUri(route: NativeReminderRoute): String =
    "offerpilot://calendar-reminder/${route.scope}/${route.cycle}/${route.itemId}"

fun parseNativeReminderRouteUri(uri: String?): NativeReminderRoute? {
    // matchEntire needs the whole string to match, so extra path segments or uppercase hex are
    // rejected.
    val match = uri?.let(ReminderUri::matchEntire) ?: return null
    val (scope, cycle, itemId) = match.destructured
    // The URI groups come in scope, cycle, item order, but they are passed as cycle, item id,
    // scope.
    return NativeReminderRoute(cycle, itemId, scope)
}
