/*
 * Bundles a fixed item list with detail, error, conflict and latest holders so openCalendarEntry
 * can be passed around as one CalendarEntry callback.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

private class OpenCalendarEntry12(
    private val visibleItems: List<CalendarItem>,
    private val detail: MutableState<CalendarDetail?>,
    private val detailError: MutableState<String?>,
    private val conflict: MutableState<Boolean>,
    private val latest: MutableState<CalendarItem?>,
) : (CalendarEntry) -> Unit {
    /**
     * Holders are shared, so updates made through them persist.
     */
    override fun invoke(entry: CalendarEntry) {
        openCalendarEntry(visibleItems, detail, detailError, conflict, latest, entry)
    }
}
