/*
 * Combines an optional official event and an optional item into one calendar row, where the item's
 * planned date overrides the event span; the agenda and month checks all read the derived date and
 * spanEnd.
 */
package site.symelin.offerpilot

import java.time.LocalDate
import java.time.YearMonth

data class CalendarEntry(
    val event: CalendarEvent?,
    val item: CalendarItem?,
) {
    val key = item?.let { "item-${it.id}" } ?: "event-${event?.id}"
    val title = event?.title ?: item?.title.orEmpty()
    val date = item?.date ?: event?.start

    // A planned item date replaces the official span, so only unplanned entries keep an end date.
    val spanEnd = if (item?.date == null) event?.end else null

    fun agendaDate(today: LocalDate): LocalDate? {
        val primary = date ?: return null
        // An ongoing span is listed on its end day: start 1 March, end 10 March, today 5 March
        // gives 10 March.
        return if (primary < today && spanEnd != null && spanEnd >= today) spanEnd else primary
    }

    fun agendaTime(day: LocalDate): String {
        if (item?.date != null) return item.time
        if (spanEnd != date && day == spanEnd) return event?.endTime.orEmpty()
        return event?.startTime?.ifEmpty { null } ?: event?.endTime.orEmpty()
    }

    fun onBoundary(day: LocalDate) = date == day || spanEnd == day

    fun inMonth(month: YearMonth): Boolean {
        val first = date ?: return false
        val last = spanEnd ?: first
        return first <= month.atEndOfMonth() && last >= month.atDay(1)
    }
}
