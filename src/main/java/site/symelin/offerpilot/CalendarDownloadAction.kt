/*
 * Packages the inputs of a calendar download into one object that serves as a no-argument
 * callback, so a click handler can be a single value. Each invocation forwards every constructor
 * value, in declaration order, to downloadCalendar and returns nothing itself.
 */
package site.symelin.offerpilot

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as query, account and api are fixed at construction, while each MutableState
 * is a shared holder, so the callee can read and set current screen state through it.
 */
internal class CalendarDownloadAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pendingExport: MutableState<ByteArray?>,
    private val message: MutableState<String?>,
    private val pageError: MutableState<Boolean>,
    private val api: NativeApi,
    private val query: Map<String, String?>,
    private val account: NativeAccount?,
    private val onSessionExpired: () -> Unit,
    private val createDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val refreshing: MutableState<Boolean>,
    private val data: MutableState<CalendarData?>,
    private val loadedTrack: MutableState<String?>,
    private val loadedItemRequestId: MutableState<Long>,
    private val accessDenied: MutableState<Boolean>,
    private val detail: MutableState<CalendarDetail?>,
    private val detailError: MutableState<String?>,
    private val conflict: MutableState<Boolean>,
    private val latest: MutableState<CalendarItem?>,
    private val appReminderDialog: MutableState<Boolean>,
    private val emailReminderDialog: MutableState<Boolean>,
    private val filterDialog: MutableState<Boolean>,
    private val actionsMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Nothing here blocks repeated calls; each invoke runs downloadCalendar again with the
        // same holders.
        downloadCalendar(
            scope, busy, loading, pendingExport, message, pageError, api, query, account,
            onSessionExpired, createDocument, refreshing, data, loadedTrack, loadedItemRequestId,
            accessDenied, detail, detailError, conflict, latest, appReminderDialog,
            emailReminderDialog, filterDialog, actionsMenu,
        )
    }
}
