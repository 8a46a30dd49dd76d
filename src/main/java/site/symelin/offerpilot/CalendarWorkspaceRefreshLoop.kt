/*
 * Loads calendar data for one read request and then keeps polling it, passing the shared Compose
 * states to refreshCalendar each time. The local refresh helper fixes every argument except the
 * manual flag. The first load runs at once, and the loop then repeats every eight seconds until
 * access is denied or the coroutine is cancelled.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.YearMonth
import kotlinx.coroutines.delay
import org.json.JSONArray

internal suspend fun refreshCalendarWorkspaceLoop(
    readRequest: CalendarReadRequest,
    lastAttemptedRead: MutableState<CalendarReadRequest?>,
    busy: MutableState<Boolean>,
    accessDenied: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    data: MutableState<CalendarData?>,
    loadedTrack: MutableState<String?>,
    loading: MutableState<Boolean>,
    readError: MutableState<String?>,
    pageError: MutableState<Boolean>,
    message: MutableState<String?>,
    query: Map<String, String>,
    programme: String,
    channel: String,
    api: NativeApi,
    account: NativeAccount,
    loadedItemRequestId: MutableState<Long>,
    detail: MutableState<CalendarDetail?>,
    detailError: MutableState<String?>,
    conflict: MutableState<Boolean>,
    latest: MutableState<CalendarItem?>,
    appReminderDialog: MutableState<Boolean>,
    emailReminderDialog: MutableState<Boolean>,
    filterDialog: MutableState<Boolean>,
    actionsMenu: MutableState<Boolean>,
    pendingExport: MutableState<ByteArray?>,
    expireSession: State<() -> Unit>,
    synchronizedItems: State<(JSONArray) -> Unit>,
    track: MutableState<String>,
    month: MutableState<YearMonth>
) {
    // True only when this request differs from the last one attempted, so a restart with an equal
    // request is not treated as manual.
    val displayed = lastAttemptedRead.value != readRequest
    suspend fun refresh(manual: Boolean) {
        refreshCalendar(
            busy,
            accessDenied,
            refreshing,
            data,
            loadedTrack,
            loading,
            readError,
            pageError,
            message,
            query,
            programme,
            channel,
            api,
            account,
            loadedItemRequestId,
            detail,
            detailError,
            conflict,
            latest,
            appReminderDialog,
            emailReminderDialog,
            filterDialog,
            actionsMenu,
            pendingExport,
            expireSession,
            synchronizedItems,
            track,
            month,
            readRequest,
            manual
        )
    }
    refresh(displayed)
    // Set only after the first refresh returns, so if that refresh is cancelled the request stays
    // unmarked and counts as new again next time.
    lastAttemptedRead.value = readRequest
    // This is checked before each sleep, so a denial from any refresh, including the first, ends
    // polling.
    while (!accessDenied.value) {
        delay(8_000L)
        refresh(false)
    }
}
