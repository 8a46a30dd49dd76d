/*
 * Turns a dated item in a given zone into reminder instants, where trigger maps a day offset to an
 * instant using expires and ReminderMorning.
 */
package site.symelin.offerpilot

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

data class NativeReminderItem(
    val title: String,
    val date: LocalDate,
    val time: LocalTime?,
    val zone: ZoneId,
    val official: Boolean,
) {
    /**
     * Official items also get a reminder a week ahead.
     */
    val defaultOffsets: Set<Int>
        get() = if (official) setOf(0, 1, 7) else setOf(0, 1)

    /**
     * Timed items expire at their start, and untimed ones at the next midnight.
     */
    val expires: Instant
        get() = time?.let { date.atTime(it).atZone(zone) }?.toInstant()
            ?: date.plusDays(1).atStartOfDay(zone).toInstant()

    fun trigger(days: Int): Instant {
        // Same-day reminders for timed items fire in the morning, but at least an hour before the start.
        if (days <= 0 && time != null) {
            val morning = date.atTime(ReminderMorning).atZone(zone).toInstant()
            // A 00:30 start gives 23:30 the day before, so the clamp lifts it to that date's
            // midnight.
            return minOf(morning, expires.minusSeconds(3600))
                .coerceAtLeast(date.atStartOfDay(zone).toInstant())
        }
        // For example, days=1 with no time fires the previous day at ReminderMorning.
        return date.minusDays(days.toLong())
            .atTime(time ?: ReminderMorning)
            .atZone(zone)
            .toInstant()
    }
}
