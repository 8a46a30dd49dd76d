/*
 * Runs the student's admission calendar screen: a month grid or agenda of official events and
 * tracked items, a detail page for adding, saving, confirming and untracking items, and dialogs
 * for the track filter and for app and email reminders. CalendarWorkspace owns every piece of
 * screen state as a MutableState holder and passes those holders to top-level helpers instead of
 * sharing an object. refreshCalendar performs one read, downloadCalendar fetches an .ics export
 * for the document picker, and the picker's result is written by saveCalendarFile. One busy flag
 * keeps writes and downloads to one at a time; periodic reads skip while it is set, and downloads
 * and latest-version reads wait for reads or writes to finish. A 401 ends the session, and a 403
 * runs denyCalendarAccess, which clears what was loaded and closes every dialog.
 */
package site.symelin.offerpilot

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking I/O; saveCalendarFile calls it on Dispatchers.IO so the main thread does not wait on
 * the content provider.
 */
internal fun writeCalendarFile(context: Context, destination: Uri, bytes: ByteArray) {
    // Mode "wt" truncates the target, so a shorter re-download leaves no stale bytes from an
    // earlier, longer file. A null stream becomes an exception that the caller reports as a save
    // failure.
    val stream =
        context.contentResolver.openOutputStream(destination, "wt") ?: error("Cannot open calendar export")
    // use closes the stream even when write throws, so the exception reaches saveCalendarFile with
    // the stream already released.
    stream.use { it.write(bytes) }
}

/**
 * Called from the picker's result while busy is still set by downloadCalendar. It writes on the IO
 * dispatcher and reports the outcome as a page message.
 */
internal suspend fun saveCalendarFile(
    context: Context,
    destination: Uri,
    bytes: ByteArray,
    message: MutableState<String?>,
    pageError: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            writeCalendarFile(context, destination, bytes)
        }
        // The success message is set only after the write returns without throwing.
        announce(message, pageError, "已儲存日曆檔。日程更新後可重新下載。")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        announce(message, pageError, "未能儲存日曆檔，請重新下載。", error = true)
    } finally {
        // Runs on success, failure and cancellation alike, so busy never stays set.
        busy.value = false
    }
}

// Predicates that hold once the given flag is false.
internal fun downloadIdleCheck(): suspend (Boolean) -> Boolean = { value -> !value }

/**
 * Used with snapshotFlow on busy: first returns as soon as busy reads false, and at once if it
 * already is.
 */
internal fun readLatestIdleCheck(): suspend (Boolean) -> Boolean = { value -> !value }

/**
 * Binds one entry to the open callback, giving each card a click handler that takes no arguments.
 */
internal fun calendarEntryAction(
    open: (CalendarEntry) -> Unit,
    entry: CalendarEntry
): () -> Unit = {
    open(entry)
}

// The texts of the calendar's composable slots live in one object (ComposableSingletonsNativeCalendar.kt).
private typealias CalendarTexts = NativeCalendarSingletons

/** The account's calendar: read, each write (answering the item's new state), .ics and email reminders. */
private const val CalendarPath = "/api/student/calendar"

/** Stricter than NativeResponse.ok: the calendar's answers must say ok themselves. */
internal fun calendarOk(response: NativeResponse): Boolean = response.ok && response.body.optBoolean("ok")

/** Shows a page message; error picks the error colour. */
internal fun announce(message: MutableState<String?>, pageError: MutableState<Boolean>, text: String, error: Boolean = false) {
    // The text and the colour are set together, and error defaults to false, so a later success
    // message also clears the error colour left by an earlier failure.
    message.value = text
    pageError.value = error
}

/** 401 and 403 go to onAccess (session over, calendar closed); a good answer is the new settings. */
internal fun handleReminderResponse(
    onAccess: (Int) -> Unit,
    settings: MutableState<JSONObject?>,
    issue: MutableState<String>,
    response: NativeResponse,
) {
    // The access statuses are checked first, so a 401 or 403 never reaches the ok check. A good
    // answer replaces the whole settings object and clears issue, which hides the dialog's retry
    // row. Any other answer sets issue and keeps the last settings.
    when {
        response.status == 401 || response.status == 403 -> onAccess(response.status)
        calendarOk(response) -> {
            settings.value = response.body
            issue.value = ""
        }
        else -> issue.value = "暫時未能更新提醒。"
    }
}

/** This account may not use the calendar (403): what was loaded and every open dialog go. */
internal fun denyCalendarAccess(
    accessDenied: MutableState<Boolean>,
    data: MutableState<CalendarData?>,
    loadedTrack: MutableState<String?>,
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
) {
    // CalendarWorkspace checks this flag before anything else, so from now on it shows only the
    // page intro, and its read effect returns without reading.
    accessDenied.value = true
    data.value = null
    loadedTrack.value = null
    // -1 is also the starting value, so no item request counts as already opened.
    loadedItemRequestId.value = -1L
    detail.value = null
    detailError.value = null
    conflict.value = false
    latest.value = null
    appReminderDialog.value = false
    emailReminderDialog.value = false
    filterDialog.value = false
    actionsMenu.value = false
    // With the pending bytes gone, a picker result that arrives later finds nothing to write and
    // only clears busy.
    pendingExport.value = null
}

/**
 * Performs one read of the calendar. A manual read shows the loading state and reports every
 * failure. A non-manual read skips while busy is set and, on failure, keeps what is already shown.
 * It can also open the item a navigation request names, and it drops a track filter that the
 * server no longer lists.
 */
internal suspend fun refreshCalendar(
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
    month: MutableState<YearMonth>,
    current: CalendarReadRequest,
    manual: Boolean,
) {
    // A periodic read gives way to a write under way, whose answer is newer than the read's.
    if (!manual && busy.value) return
    // loading is set only for manual reads. It disables the retry button and makes
    // downloadCalendar refuse to start.
    if (manual) loading.value = true
    // Set for every read; downloadCalendar and its export wait until this is false again.
    refreshing.value = true
    try {
        // The track filter and the opener's programme and channel narrow what the server answers.
        val filters = mapOf("track" to current.track, "programme" to programme, "channel" to channel)
            .filterValues { it.isNotEmpty() }
        // The base query (admission cycle and any item id) is merged with only the filters that
        // are not empty. For example, with no track, a programme and an empty channel, only
        // programme is added.
        val response = api.get(CalendarPath, query + filters, account.token)
        // The early return still runs the finally block, so refreshing and loading are cleared.
        if (response.status == 401) return expireSession.value()
        if (response.status == 403) {
            return denyCalendarAccess(
                accessDenied, data, loadedTrack, loadedItemRequestId, detail, detailError, conflict, latest,
                appReminderDialog, emailReminderDialog, filterDialog, actionsMenu, pendingExport,
            )
        }
        // A body that CalendarData.parse cannot read becomes an IOException, so it takes the same
        // failure path as a network error.
        val loaded = CalendarData.parse(response) ?: throw IOException("Unreadable calendar")
        data.value = loaded
        loadedTrack.value = current.track
        readError.value = null
        // Only an unnarrowed read holds the whole list that the home and the reminders follow.
        if (filters.isEmpty()) synchronizedItems.value(response.body.getJSONArray("items"))
        // A track the server no longer offers is dropped, which reads again without it.
        if (current.track.isNotEmpty() && current.track !in loaded.tracks) track.value = ""
        // Null when the navigation request names no item; see how readRequest is built in
        // CalendarWorkspace.
        val requestId = current.itemRequestId
        // Comparing against the last opened id stops later re-reads (periodic, filter or retry)
        // from reopening a detail the user has closed. A request with a new id opens again.
        if (requestId != null && requestId != loadedItemRequestId.value) {
            // The item a request names opens once, in its month.
            loadedItemRequestId.value = requestId
            // Matched against the item_id placed in the query, which is the request's own itemId.
            val item = loaded.items.firstOrNull { it.id == query["item_id"] }
            if (item == null) {
                announce(message, pageError, "找不到這個日程，可能已被移除。", error = true)
            } else {
                detail.value = CalendarDetail.Mine(item)
                detailError.value = null
                conflict.value = false
                latest.value = null
                // An undated item leaves the shown month unchanged.
                item.date?.let { month.value = YearMonth.from(it) }
            }
        }
    } catch (error: CancellationException) {
        // Only IOException is handled below. Any other exception, such as a JSONException from
        // getJSONArray, leaves this function after the finally block runs.
        throw error
    } catch (error: IOException) {
        // A failed periodic read keeps what is shown; a first read or a retry shows its failure.
        if (manual || data.value == null) readError.value = "未能載入升學日曆。"
    } finally {
        // Runs on every path, including the 401 and 403 returns, so neither flag stays set.
        refreshing.value = false
        loading.value = false
    }
}

/**
 * Starts one background download of the .ics export. It waits for a read under way to finish,
 * fetches the bytes, and on a 200 stores them and opens the document picker. The picker callback
 * in CalendarWorkspace writes the file and clears busy.
 */
internal fun downloadCalendar(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pendingExport: MutableState<ByteArray?>,
    message: MutableState<String?>,
    pageError: MutableState<Boolean>,
    api: NativeApi,
    query: Map<String, String?>,
    account: NativeAccount?,
    onSessionExpired: () -> Unit,
    createDocument: ManagedActivityResultLauncher<String, Uri?>,
    refreshing: MutableState<Boolean>,
    data: MutableState<CalendarData?>,
    loadedTrack: MutableState<String?>,
    loadedItemRequestId: MutableState<Long>,
    accessDenied: MutableState<Boolean>,
    detail: MutableState<CalendarDetail?>,
    detailError: MutableState<String?>,
    conflict: MutableState<Boolean>,
    latest: MutableState<CalendarItem?>,
    appReminderDialog: MutableState<Boolean>,
    emailReminderDialog: MutableState<Boolean>,
    filterDialog: MutableState<Boolean>,
    actionsMenu: MutableState<Boolean>,
) {
    // The menu closes even when the guard below returns, so a refused tap still dismisses it.
    actionsMenu.value = false
    // One write or download at a time, and none while the calendar is first loading.
    if (account == null || busy.value || loading.value) return
    // Set before launching, on the calling thread, so a second tap in the same frame is refused.
    busy.value = true
    scope.launch {
        // While the picker is open busy stays set; saving the file, or leaving the picker, clears it.
        var picking = false
        try {
            // A read under way finishes first, so the file matches what the page shows.
            snapshotFlow { refreshing.value }.first(downloadIdleCheck())
            // Null query values are dropped. For example, an item_id entry that is null is left
            // out and only the other keys are sent.
            val response = api.getBytes(
                "$CalendarPath/export.ics",
                query.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
                account.token,
            )
            when (response.status) {
                401 -> onSessionExpired()
                403 -> denyCalendarAccess(
                    accessDenied, data, loadedTrack, loadedItemRequestId, detail, detailError, conflict, latest,
                    appReminderDialog, emailReminderDialog, filterDialog, actionsMenu, pendingExport,
                )
                200 -> {
                    // The bytes wait in state because the picker's callback receives only the
                    // destination Uri.
                    pendingExport.value = response.bytes
                    createDocument.launch("offerpilot-calendar.ics")
                    // Set only after launch returns, so if launching throws, the finally block
                    // still clears busy. Once it is set, busy is released by the picker callback.
                    picking = true
                }
                else -> announce(message, pageError, "未能下載日曆檔，請稍後再試。", error = true)
            }
        } catch (error: IOException) {
            // Only I/O failures are reported. A cancellation passes through, and the finally block
            // still clears busy unless the picker is open.
            announce(message, pageError, "未能下載日曆檔，請稍後再試。", error = true)
        } finally {
            if (!picking) busy.value = false
        }
    }
}

/**
 * Prefers the entry's own item; otherwise it finds a loaded item tracking the entry's event by id.
 * The non-empty eventId check keeps personal items, whose eventId is empty, from matching. An
 * entry with neither an item nor an event sets detail to null.
 */
internal fun openCalendarEntry(
    visibleItems: List<CalendarItem>,
    detail: MutableState<CalendarDetail?>,
    detailError: MutableState<String?>,
    conflict: MutableState<Boolean>,
    latest: MutableState<CalendarItem?>,
    entry: CalendarEntry,
) {
    // An official entry opens the item that tracks it, when one is loaded.
    val item = entry.item ?: visibleItems.firstOrNull { it.eventId.isNotEmpty() && it.eventId == entry.event?.id }
    detail.value = item?.let { CalendarDetail.Mine(it) } ?: entry.event?.let { CalendarDetail.Official(it) }
    // A newly opened detail starts without the error, conflict or latest version left over from
    // the previous one.
    detailError.value = null
    conflict.value = false
    latest.value = null
}

/** Each event with the item tracking it, then the items no listed event stands for (personal ones). */
private fun calendarEntries(data: CalendarData): List<CalendarEntry> {
    // If two items name the same event, associateBy keeps the last one.
    val tracking = data.items.filter { it.eventId.isNotEmpty() }.associateBy { it.eventId }
    val events = data.events.map { CalendarEntry(it, tracking[it.id]) }
    // Items whose eventId names no listed event become entries of their own; this includes
    // personal items with an empty eventId.
    val own = data.items.filter { item -> data.events.none { it.id == item.eventId } }.map { CalendarEntry(it.event, it) }
    // Undated entries go last. sortedWith is stable, so entries on the same date keep events ahead
    // of personal items.
    return (events + own).sortedWith(compareBy(nullsLast()) { it.date })
}

/** The reminder days an item has by default, or null when it gets no reminder (not open, no confirmed date). */
private fun calendarReminderDefaults(item: CalendarItem): Set<Int>? =
    reminderRecordFromJson(item.data)?.second?.item?.defaultOffsets

/** A write's answer replaces its item; an untracked item leaves the list. */
private fun CalendarData.withItem(item: CalendarItem) =
    copy(items = items.filter { it.id != item.id } + listOfNotNull(item.takeIf { it.status != "untracked" }))

/**
 * English gives the full month name and year in the language's locale. Chinese gives the year and
 * an unpadded month number with the 年 and 月 markers.
 */
private fun calendarMonthText(month: YearMonth, language: AppLanguage): String =
    if (language == AppLanguage.English) {
        month.format(DateTimeFormatter.ofPattern("MMMM uuuu", language.locale))
    } else {
        "${month.year} 年 ${month.monthValue} 月"
    }

/** A dated item shows its own arrangement; otherwise the event's official dates. */
private fun calendarEntryDateText(entry: CalendarEntry, language: AppLanguage, copy: AppTextCatalog): String {
    val item = entry.item
    val date = item?.date
    // An undated or untracked entry falls back to the event's own date label, and to the
    // translated 未定日期 when there is no event either.
    if (item == null || date == null) return entry.event?.dateLabel(language, copy) ?: copy.translate("未定日期")
    // An empty time is filtered out, so an item without a time shows only the date, with no
    // trailing space.
    val day = listOf(calendarDateText(date, language), item.time).filter { it.isNotEmpty() }.joinToString(" ")
    // For example, a date, a time and Hong Kong time show as the date text and time, then " · ",
    // then the translated zone name.
    return "$day · ${calendarZoneText(item.timezone, copy)}"
}

/**
 * The calendar screen. It creates every state holder once and hands them to the helpers above. It
 * shows the intro alone after a 403, the detail page while a detail is open, and otherwise the
 * list with its month grid or agenda. The filter, app reminder, email reminder and reminder-days
 * dialogs sit on top when their flags are set.
 */
@Composable
internal fun CalendarWorkspace(
    api: NativeApi,
    account: NativeAccount,
    reminders: NativeReminderController,
    navigation: CalendarNavigation,
    onSessionExpired: () -> Unit,
    onItemsSynchronized: (JSONArray) -> Unit,
    onItemSaved: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    val scope = rememberCoroutineScope()
    val request = navigation.request
    // Shared by writes and downloads. Periodic reads skip while it is set, and latest-version
    // reads wait until it clears.
    val busy = remember { mutableStateOf(false) }
    val accessDenied = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<CalendarData?>(null) }
    val loadedTrack = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val readError = remember { mutableStateOf<String?>(null) }
    val pageError = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // -1 means no requested item has been opened yet; refreshCalendar stores each request id here
    // once it opens that item.
    val loadedItemRequestId = remember { mutableLongStateOf(-1L) }
    val detail = remember { mutableStateOf<CalendarDetail?>(null) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val conflict = remember { mutableStateOf(false) }
    val latest = remember { mutableStateOf<CalendarItem?>(null) }
    val appReminderDialog = remember { mutableStateOf(false) }
    val emailReminderDialog = remember { mutableStateOf(false) }
    val filterDialog = remember { mutableStateOf(false) }
    val actionsMenu = remember { mutableStateOf(false) }
    val pendingExport = remember { mutableStateOf<ByteArray?>(null) }
    // The opener's channel is the first filter; the first read drops it if it is no track.
    val track = remember { mutableStateOf(navigation.channel.orEmpty()) }
    // The grid starts on the current month in Hong Kong time, whatever the device's zone.
    val month = remember { mutableStateOf(YearMonth.now(hkTimeZone)) }
    // Only the view mode is saveable, so it survives activity recreation while everything else is
    // read again.
    val agenda = rememberSaveable { mutableStateOf(false) }
    // Each increment changes readRequest, which restarts the read effect; this is how the retry
    // button reads again.
    val reload = remember { mutableIntStateOf(0) }
    val lastAttemptedRead = remember { mutableStateOf<CalendarReadRequest?>(null) }
    val reminderState = reminders.state.collectAsState().value
    // The item whose reminder-days dialog is open; null means the dialog is closed.
    val offsetsFor = remember { mutableStateOf<CalendarItem?>(null) }
    // rememberUpdatedState lets the running read effect and the remembered download action call
    // the newest callbacks without being restarted.
    val expireSession = rememberUpdatedState(onSessionExpired)
    val synchronizedItems = rememberUpdatedState(onItemsSynchronized)
    val itemSaved = rememberUpdatedState(onItemSaved)
    // Rebuilt only when the account or the navigation request changes.
    val query = remember(account, request) {
        buildMap {
            put("admission_cycle", account.cycle)
            // The server answers the named item whatever the filter.
            request?.itemId?.let { put("item_id", it) }
        }
    }
    // The id is passed only when the request names an item. A change of track, reload count or
    // request id gives a new key for the read effect below.
    val readRequest = CalendarReadRequest(track.value, reload.intValue, request?.id?.takeIf { request.itemId != null })
    LaunchedEffect(readRequest, query) {
        // After a 403, no further read is started for as long as this screen's state lives.
        if (accessDenied.value) return@LaunchedEffect
        refreshCalendarWorkspaceLoop(
            readRequest, lastAttemptedRead, busy, accessDenied, refreshing, data, loadedTrack, loading, readError,
            pageError, message, query, navigation.programme.orEmpty(), navigation.channel.orEmpty(), api, account,
            loadedItemRequestId, detail, detailError, conflict, latest, appReminderDialog, emailReminderDialog,
            filterDialog, actionsMenu, pendingExport, expireSession, synchronizedItems, track, month,
        )
    }
    // Opens the app reminders dialog when a navigation request asks for reminder settings.
    LaunchedEffect(request) {
        if (request?.openReminderSettings == true) appReminderDialog.value = true
    }
    // The picker creates a text/calendar document and returns its Uri, or null when the user
    // leaves without choosing.
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/calendar")) { destination ->
        val bytes = pendingExport.value
        // The bytes are taken and cleared straight away, so a later result cannot write them a
        // second time.
        pendingExport.value = null
        // Leaving the picker saves nothing and ends the download.
        if (destination == null || bytes == null) {
            busy.value = false
        } else {
            // saveCalendarFile clears busy when it finishes, whatever the outcome.
            scope.launch { saveCalendarFile(context, destination, bytes, message, pageError, busy) }
        }
    }
    // Remembered on the values that change the export; the state holders it captures are
    // themselves remembered, so they stay the same objects.
    val download = remember(query, account, createDocument) {
        CalendarDownloadAction(
            scope, busy, loading, pendingExport, message, pageError, api, query, account, { expireSession.value() },
            createDocument, refreshing, data, loadedTrack, loadedItemRequestId, accessDenied, detail, detailError,
            conflict, latest, appReminderDialog, emailReminderDialog, filterDialog, actionsMenu,
        )
    }
    val loaded = data.value
    // Both are recomputed only when a new CalendarData is assigned. withItem returns a copy, so
    // each successful write also rebuilds them.
    val openEntry = remember(loaded) { OpenCalendarEntry(loaded?.items.orEmpty(), detail, detailError, conflict, latest) }
    val entries = remember(loaded) { loaded?.let(::calendarEntries).orEmpty() }
    val onAccess = { status: Int ->
        if (status == 401) {
            expireSession.value()
        } else {
            denyCalendarAccess(
                accessDenied, data, loadedTrack, loadedItemRequestId, detail, detailError, conflict, latest,
                appReminderDialog, emailReminderDialog, filterDialog, actionsMenu, pendingExport,
            )
        }
    }

    // add, save, confirm and untrack: one at a time, each answering the item's new state.
    fun write(action: String, body: JSONObject, done: String) {
        // The check and the set happen together on the main thread, so only one write runs at a
        // time.
        if (busy.value) return
        busy.value = true
        detailError.value = null
        scope.launch {
            try {
                // add posts to the items path; the other actions post to a sub-path named by the
                // action, for example items/save.
                val path = if (action == "add") "$CalendarPath/items" else "$CalendarPath/items/$action"
                // put changes the caller's JSONObject in place, adding the admission cycle to it.
                val response = api.post(path, body.put("admission_cycle", account.cycle), token = account.token)
                // Read before the status is checked, because both a conflict and a success carry
                // the item.
                val answer = response.body.optJSONObject("item")
                when {
                    response.status == 401 || response.status == 403 -> onAccess(response.status)
                    // Saved elsewhere since it was opened: the answer carries the latest version.
                    response.status == 409 -> {
                        conflict.value = true
                        // A version with revision 0 or below is ignored, leaving latest null, so
                        // the page offers to load the latest version instead.
                        latest.value = answer?.let(::CalendarItem)?.takeIf { it.revision > 0 }
                    }
                    calendarOk(response) && answer != null -> {
                        val saved = CalendarItem(answer)
                        // Replaces the item in the loaded list, or removes it when its status is
                        // untracked, without a new read.
                        data.value = data.value?.withItem(saved)
                        // Handed on as raw JSON, so whoever listens works from the server's own
                        // answer.
                        itemSaved.value(answer)
                        // The detail closes on the list, where the message and the changed entry show.
                        detail.value = null
                        announce(message, pageError, done)
                    }
                    else -> detailError.value = "未能儲存，請檢查日期及時間後再試。"
                }
            } catch (error: IOException) {
                // Only I/O failures reach here; the detail stays open with the user's typed
                // values.
                detailError.value = "未能連線，請稍後再試。"
            } finally {
                // Cleared on every path, which re-enables the page's buttons.
                busy.value = false
            }
        }
    }

    // Confirm and untrack send just the id and the revision the page is showing, so a stale
    // revision can come back as a 409 conflict.
    fun revision(item: CalendarItem) = JSONObject().put("id", item.id).put("revision", item.revision)

    // While a detail is open, back closes it instead of leaving the screen.
    BackHandler(enabled = detail.value != null) { detail.value = null }
    val shown = detail.value
    when {
        // Checked first, so a 403 hides even an open detail.
        accessDenied.value -> WorkspacePage(CalendarTexts.pageIntro)
        shown != null -> CalendarDetailPage(
            detail = shown,
            busy = busy.value,
            error = detailError.value,
            conflict = conflict.value,
            latest = latest.value,
            reminders = reminderState,
            onReminders = { offsetsFor.value = it },
            onAdd = { write("add", it, "已新增個人事項。") },
            onSave = { item, arrangement -> write("save", arrangement.put("id", item.id).put("revision", item.revision), "已儲存安排。") },
            onConfirm = { write("confirm", revision(it), "已確認核對。") },
            onUntrack = { write("untrack", revision(it), "已取消追蹤。") },
            onLoadLatest = {
                val id = (shown as? CalendarDetail.Mine)?.item?.id.orEmpty()
                scope.launch {
                    // The save under way answers first; the latest is read after it.
                    snapshotFlow { busy.value }.first(readLatestIdleCheck())
                    // The id is empty when the shown detail is not the student's own item.
                    try {
                        val response = api.get("$CalendarPath/items/latest", mapOf("admission_cycle" to account.cycle, "id" to id), account.token)
                        if (response.status == 401 || response.status == 403) return@launch onAccess(response.status)
                        // latest is set only when the answer says ok and carries an item;
                        // otherwise it is null and the message below is shown.
                        latest.value = response.body.optJSONObject("item")?.takeIf { calendarOk(response) }?.let(::CalendarItem)
                        if (latest.value == null) detailError.value = "未能載入最新版本。"
                    } catch (error: IOException) {
                        detailError.value = "未能連線，請稍後再試。"
                    }
                }
            },
            onOpenLatest = { item ->
                detail.value = CalendarDetail.Mine(item)
                data.value = data.value?.withItem(item)
                conflict.value = false
                latest.value = null
            },
            onClose = { detail.value = null },
        )
        else -> NativeList {
            item("actions") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                        OutlinedButton({ agenda.value = !agenda.value }, Modifier.weight(1f)) {
                            Text(if (agenda.value) "月曆檢視" else "議程檢視")
                        }
                        OutlinedButton({ filterDialog.value = true }, Modifier.weight(1f)) {
                            // The track name is translated and then formatted into the label by
                            // hand, so localize is off to avoid a second catalog lookup.
                            Text(if (track.value.isEmpty()) copy.translate("篩選日程") else copy.format("篩選：{0}", copy.translate(track.value)), localize = false)
                        }
                        // The menu opens from its own button, so it is drawn in the button's box.
                        IconButton({ actionsMenu.value = true }) {
                            Icon(painterResource(R.drawable.ic_menu), localizedCopy("更多選項"))
                            DropdownMenu(actionsMenu.value, { actionsMenu.value = false }) {
                                DropdownMenuItem(
                                    text = CalendarTexts.appRemindersMenuLabel,
                                    onClick = { actionsMenu.value = false; appReminderDialog.value = true },
                                )
                                DropdownMenuItem(
                                    text = CalendarTexts.emailRemindersMenuLabel,
                                    onClick = { actionsMenu.value = false; emailReminderDialog.value = true },
                                )
                                // The remembered download action is passed straight in as the
                                // click handler.
                                DropdownMenuItem(text = CalendarTexts.downloadMenuLabel, onClick = download)
                            }
                        }
                    }
                    // Enabled only once data has loaded. It opens a blank new item, clearing any
                    // error, conflict or latest version from the last detail.
                    Button(
                        { detail.value = CalendarDetail.New(); detailError.value = null; conflict.value = false; latest.value = null },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = loaded != null,
                        content = CalendarTexts.newItemButtonContent,
                    )
                }
            }
            message.value?.let { text -> item("message") { WorkspaceMessage(text, pageError.value) } }
            readError.value?.let { error ->
                item("error") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        WorkspaceMessage(error, error = true)
                        // Disabled while a manual read is running; each tap bumps the reload
                        // count.
                        Button({ reload.intValue++ }, enabled = !loading.value, content = CalendarTexts.reloadLabel)
                    }
                }
            }
            // Until data arrives, the list shows the loading row, or only the error row when the
            // read failed, and nothing after it.
            if (loaded == null) {
                if (readError.value == null) item("loading", content = CalendarTexts.loadingProgress)
                return@NativeList
            }
            // today comes from the loaded data, not from the device clock, so overdue and upcoming
            // days follow the calendar's own date.
            val today = loaded.today
            // In agenda mode, entries whose next due day is before today, or that have none, are
            // left out, and the rest are sorted by that day.
            val listed = if (agenda.value) {
                // From today on, each entry under the day it is next due.
                entries.mapNotNull { entry -> entry.agendaDate(today)?.takeIf { it >= today }?.let { it to entry } }
                    .sortedBy { it.first }
            } else {
                item("month") { CalendarMonth(month, today, entries) }
                // In month mode, undated entries that inMonth keeps are listed under today.
                entries.filter { it.inMonth(month.value) }.map { (it.date ?: today) to it }
            }
            if (listed.isEmpty()) item("empty", content = CalendarTexts.emptyMessage)
            // groupBy keeps days in the order they first appear. Only agenda mode adds a heading
            // for each day.
            listed.groupBy({ it.first }, { it.second }).forEach { (day, dayEntries) ->
                if (agenda.value) item("day-$day") { WorkspaceHeading(calendarDateText(day, language)) }
                // Each entry appears once in listed, so the keys stay unique as long as entry.key
                // is; lazy lists do not allow duplicate keys.
                items(dayEntries, key = { it.key }) { entry ->
                    CalendarEntryCard(entry, day.takeIf { agenda.value }, calendarEntryAction(openEntry, entry))
                }
            }
        }
    }
    if (filterDialog.value) {
        // The empty string comes first and stands for all entries; it is what the clear button
        // sets.
        val tracks = listOf("") + loaded?.tracks.orEmpty()
        AlertDialog(
            onDismissRequest = { filterDialog.value = false },
            confirmButton = { TextButton({ filterDialog.value = false }, content = CalendarTexts.filterDoneLabel) },
            dismissButton = {
                TextButton({ track.value = ""; filterDialog.value = false }, content = CalendarTexts.clearFilterLabel)
            },
            title = CalendarTexts.filterTitle,
            text = {
                Column {
                    // A choice applies at once, because changing track restarts the read effect;
                    // Done only closes the dialog.
                    tracks.forEach { option ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(track.value == option, role = Role.RadioButton) { track.value = option },
                            Arrangement.spacedBy(8.dp),
                            Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = track.value == option, onClick = null)
                            // Track names pass through Text's catalog lookup; the empty option
                            // shows the label for all entries.
                            Text(option.ifEmpty { "全部日程" })
                        }
                    }
                }
            },
        )
    }
    if (emailReminderDialog.value) {
        CalendarEmailReminderDialog(api, account, onAccess) { emailReminderDialog.value = false }
    }
    if (appReminderDialog.value) {
        CalendarAppReminderDialog(
            state = reminderState,
            onEnabledChange = { enabled -> scope.launch { setRemindersEnabled(reminders, account, enabled) } },
            onPermissionChanged = { scope.launch { refreshReminderPermission(reminders) } },
            onClose = { appReminderDialog.value = false },
        )
    }
    // The dialog is open while offsetsFor holds an item. Saving closes it first and then stores
    // the new days in the background.
    offsetsFor.value?.let { item ->
        CalendarReminderOffsetsDialog(
            defaultOffsets = calendarReminderDefaults(item).orEmpty(),
            currentOffsets = reminderState.overrides[item.id],
            // null (the default) reaches the controller as it is.
            onSave = { days ->
                offsetsFor.value = null
                scope.launch { setReminderOffsets(reminders, account, item.id, days) }
            },
            onClose = { offsetsFor.value = null },
        )
    }
}

/**
 * Draws a Sunday-first month grid with arrows to change the month. Today is shown in the primary
 * colour, and a dot marks each day an entry starts or ends on.
 */
@Composable
private fun CalendarMonth(month: MutableState<YearMonth>, today: LocalDate, entries: List<CalendarEntry>) {
    val language = LocalAppLanguage.current
    val colors = MaterialTheme.colorScheme
    val shown = month.value
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ month.value = shown.minusMonths(1) }, content = CalendarTexts.previousMonthIcon)
            Text(
                calendarMonthText(shown, language),
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
                localize = false,
            )
            IconButton({ month.value = shown.plusMonths(1) }, content = CalendarTexts.nextMonthIcon)
        }
        // The back-to-this-month button appears only when another month is shown.
        if (shown != YearMonth.from(today)) {
            TextButton({ month.value = YearMonth.from(today) }, content = CalendarTexts.thisMonthLabel)
        }
        // Weeks start on Sunday, as Hong Kong calendars print them.
        val days = (0L..6L).map { DayOfWeek.SUNDAY.plus(it) }
        Row {
            days.forEach {
                Text(
                    it.getDisplayName(TextStyle.NARROW, language.locale),
                    Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                    localize = false,
                )
            }
        }
        // dayOfWeek.value runs from Monday = 1 to Sunday = 7, so % 7 gives Sunday 0 and Saturday
        // 6. A month starting on a Wednesday gets 3 blank leading cells.
        val lead = shown.atDay(1).dayOfWeek.value % 7
        // Rounds up to whole weeks. For example, 3 leading cells and 31 days give (3 + 31 + 6) / 7
        // = 5 rows.
        val weeks = (lead + shown.lengthOfMonth() + 6) / 7
        for (week in 0 until weeks) {
            Row {
                for (column in 0..6) {
                    // Week 0, column 0 with lead 3 gives 0 + 0 - 3 + 1 = -2, a blank cell; column
                    // 3 gives day 1.
                    val number = week * 7 + column - lead + 1
                    Column(Modifier.weight(1f).height(40.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                        // Cells outside the month stay empty but still take their share of the
                        // row's width.
                        if (number in 1..shown.lengthOfMonth()) {
                            val day = shown.atDay(number)
                            // A day an entry starts or ends on carries a dot.
                            val marked = entries.any { it.onBoundary(day) }
                            Text(
                                "$number",
                                color = if (day == today) colors.primary else colors.onSurface,
                                fontWeight = if (day == today || marked) FontWeight.Bold else null,
                                style = MaterialTheme.typography.bodyMedium,
                                localize = false,
                            )
                            if (marked) Box(Modifier.padding(top = 2.dp).size(5.dp).background(colors.primary, CircleShape))
                        }
                    }
                }
            }
        }
    }
}

/**
 * One list card: the title, then the time and date line, status flags and up to two lines of
 * notes. Tapping it calls onOpen.
 */
@Composable
private fun CalendarEntryCard(entry: CalendarEntry, day: LocalDate?, onOpen: () -> Unit) {
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    val colors = MaterialTheme.colorScheme
    // Rebuilt only when the catalog changes.
    val translate = remember(copy) { CalendarEntryCardTranslator(copy) }
    val item = entry.item
    // Official titles are catalog text; a personal item's title is the student's own.
    val title = if (entry.event != null) translate(entry.title) else entry.title
    // Each flag is kept only when its condition holds. An entry with no item is an official date
    // that has not been added, so only 參考日程 can show for it.
    val flags = listOfNotNull(
        "參考日程".takeIf { item == null },
        "需要核對".takeIf { item?.needsReview == true },
        "已逾期".takeIf { item?.overdue == true },
        "即將到期".takeIf { item?.dueSoon == true },
    )
    // day is non-null only in agenda mode, so the entry's time for that day shows only there.
    val time = day?.let(entry::agendaTime).orEmpty()
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, localize = false)
            // Empty parts are dropped, so month mode, which has no time, shows the date text
            // alone.
            Text(
                listOf(time, calendarEntryDateText(entry, language, copy)).filter { it.isNotEmpty() }.joinToString(" · "),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                localize = false,
            )
            if (flags.isNotEmpty()) {
                Text(flags.joinToString(" · ") { copy.translate(it) }, color = colors.primary, style = MaterialTheme.typography.labelLarge, localize = false)
            }
            item?.notes?.takeIf { it.isNotEmpty() }?.let { notes ->
                Text(notes, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, localize = false)
            }
        }
    }
}

/** One item (or a new one, or an official date): its arrangement, notes and the writes on it. */
@Composable
private fun CalendarDetailPage(
    detail: CalendarDetail,
    busy: Boolean,
    error: String?,
    conflict: Boolean,
    latest: CalendarItem?,
    reminders: NativeReminderState,
    onReminders: (CalendarItem) -> Unit,
    onAdd: (JSONObject) -> Unit,
    onSave: (CalendarItem, JSONObject) -> Unit,
    onConfirm: (CalendarItem) -> Unit,
    onUntrack: (CalendarItem) -> Unit,
    onLoadLatest: () -> Unit,
    onOpenLatest: (CalendarItem) -> Unit,
    onClose: () -> Unit,
) {
    // Shows one of three detail kinds: New (a blank personal item), Mine (a tracked item) or
    // Official (an event not added). The editable fields, reminder row, review button, conflict
    // notice and write buttons each appear only for the kinds that allow them. All controls are
    // disabled while busy.
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    val new = detail as? CalendarDetail.New
    val item = (detail as? CalendarDetail.Mine)?.item
    // An Official detail uses its event directly; a Mine detail uses the event its item tracks, if
    // any.
    val event = (detail as? CalendarDetail.Official)?.event ?: item?.event
    // The fields start again from whatever detail is shown, e.g. a saved item's answer.
    val title = remember(detail) { mutableStateOf(new?.title ?: item?.title.orEmpty()) }
    // An undated item starts with an empty field; the date is sent back exactly as typed, trimmed.
    val date = remember(detail) { mutableStateOf(item?.date?.toString().orEmpty()) }
    val time = remember(detail) { mutableStateOf(item?.time.orEmpty()) }
    val notes = remember(detail) { mutableStateOf(new?.notes ?: item?.notes.orEmpty()) }
    fun arrangement() = JSONObject()
        .put("title", title.value.trim())
        .put("date", date.value.trim())
        .put("time", time.value.trim())
        .put("notes", notes.value)
        .put("timezone", new?.timezone ?: item?.timezone)
    WorkspacePage {
        // Only a personal item is named by the student; an official one keeps the event's title.
        if (new != null || item?.custom == true) {
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CalendarTexts.titleLabel, singleLine = true)
        } else {
            WorkspaceHeading(event?.title ?: item?.title.orEmpty())
        }
        event?.let { WorkspaceMessage(it.dateLabel(language, copy)) }
        // Shown only for an official date that has not been added.
        if (new == null && item == null) WorkspaceMessage("這是參考日程，未加入你的待辦。")
        // Only new or tracked items have an arrangement to edit; an official-only detail shows
        // just its heading and dates.
        if (new != null || item != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(date.value, { date.value = it }, Modifier.weight(1f), enabled = !busy, label = CalendarTexts.dateLabel, singleLine = true)
                TextButton({ date.value = "" }, enabled = !busy, content = CalendarTexts.clearDateLabel)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(time.value, { time.value = it }, Modifier.weight(1f), enabled = !busy, label = CalendarTexts.timeLabel, singleLine = true)
                TextButton({ time.value = "" }, enabled = !busy, content = CalendarTexts.clearTimeLabel)
            }
            OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CalendarTexts.notesLabel, minLines = 3)
        }
        // While app reminders are on, an item that can have them shows its days and can change them.
        val defaults = item?.let(::calendarReminderDefaults)
        // defaults is null when the item gets no reminder, so the reminder row is hidden then and
        // also while app reminders are off.
        if (item != null && defaults != null && reminders.enabled) {
            val override = reminders.overrides[item.id]
            // A stored override wins over the defaults; the last argument is true only when the
            // defaults are being shown.
            WorkspaceMessage(calendarReminderDaysLabel(override ?: defaults, language, copy, override == null))
            TextButton({ onReminders(item) }, enabled = !busy, content = CalendarTexts.itemRemindersLabel)
        }
        // Shown only for items the server marks as needing review.
        if (item?.needsReview == true) {
            OutlinedButton({ onConfirm(item) }, Modifier.fillMaxWidth(), enabled = !busy, content = CalendarTexts.confirmReviewedLabel)
        }
        if (conflict) {
            WorkspaceMessage("這個事項已在其他地方更新，你的修改未儲存。", error = true)
            // Before the latest version is loaded, the user can fetch it; afterwards, a summary
            // and an open button replace that.
            if (latest == null) {
                OutlinedButton(onLoadLatest, Modifier.fillMaxWidth(), enabled = !busy, content = CalendarTexts.loadLatestLabel)
            } else {
                // Missing or empty parts are dropped. For example, a version with a date and notes
                // but no time shows the date, then " · ", then the notes.
                val summary = listOfNotNull(latest.date?.let { calendarDateText(it, language) }, latest.time, latest.notes)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
                WorkspaceMessage(copy.format("最新版本：{0}", summary))
                // Not tied to busy, because opening the latest version only changes local state.
                OutlinedButton({ onOpenLatest(latest) }, Modifier.fillMaxWidth(), content = CalendarTexts.openLatestLabel)
            }
        }
        error?.let { WorkspaceMessage(it, error = true) }
        if (new != null) {
            // A new item cannot be added until its title has text other than whitespace.
            Button({ onAdd(arrangement()) }, Modifier.fillMaxWidth(), enabled = !busy && title.value.isNotBlank(), content = CalendarTexts.addItemLabel)
        }
        if (item != null) {
            // A stale revision cannot be saved again; the latest version is opened first.
            Button({ onSave(item, arrangement()) }, Modifier.fillMaxWidth(), enabled = !busy && !conflict, content = CalendarTexts.saveArrangementLabel)
            // Untrack stays available during a conflict, unlike save.
            OutlinedButton({ onUntrack(item) }, Modifier.fillMaxWidth(), enabled = !busy, content = CalendarTexts.untrackLabel)
        }
        TextButton(onClose, Modifier.fillMaxWidth(), content = CalendarTexts.closeDetailLabel)
    }
}

/** Email reminders of this account's calendar, sent in the app's language. */
@Composable
private fun CalendarEmailReminderDialog(api: NativeApi, account: NativeAccount, onAccess: (Int) -> Unit, onClose: () -> Unit) {
    // Loads the account's email reminder setting and lets the user switch it on or off. The switch
    // is usable only after a load succeeds and while no save is running. Load and save failures
    // show a message with a retry.
    val language = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val settings = remember { mutableStateOf<JSONObject?>(null) }
    val issue = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on the reload count, so it runs when the dialog opens and again after each retry.
    LaunchedEffect(reload.intValue) {
        try {
            val response = api.get("$CalendarPath/reminders", mapOf("admission_cycle" to account.cycle), account.token)
            handleReminderResponse(onAccess, settings, issue, response)
        } catch (error: IOException) {
            issue.value = "暫時未能載入提醒設定。"
        }
    }
    val enabled = settings.value?.optBoolean("enabled") == true
    // The switch is disabled until settings load and while a save is running.
    val ready = settings.value != null && !busy.value
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose, content = CalendarTexts.closeEmailRemindersLabel) },
        title = CalendarTexts.emailRemindersTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                WorkspaceMessage("開啟後，已加入待辦的限期臨近時，會以電郵提醒你。電郵以 App 目前的語言寄出。")
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(enabled, enabled = ready, role = Role.Switch) { value ->
                            busy.value = true
                            // The app's language tag is sent with the change, so the emails go out
                            // in the language the dialog's note mentions.
                            scope.launch {
                                saveCalendarEmailReminders(api, "$CalendarPath/reminders", account, value, language.tag, onAccess, settings, issue, busy)
                            }
                        },
                    Arrangement.spacedBy(8.dp),
                    Alignment.CenterVertically,
                ) {
                    Text("以電郵接收提醒", Modifier.weight(1f))
                    // The row's toggleable handles the tap, so the switch itself has no handler
                    // and the row is the only click target.
                    Switch(checked = enabled, onCheckedChange = null, enabled = ready)
                }
                // The progress line shows only while nothing has loaded and no failure is shown.
                if (settings.value == null && issue.value.isEmpty()) WorkspaceProgress("正在載入提醒設定…")
                if (issue.value.isNotEmpty()) {
                    WorkspaceMessage(issue.value, error = true)
                    // Clearing the issue and bumping the count together hides the error and
                    // restarts the load.
                    TextButton({ issue.value = ""; reload.intValue++ }, content = CalendarTexts.reloadRemindersLabel)
                }
            }
        },
    )
}
