/*
 * Wraps updateCalendarItem as a single-item callback that captures the coroutine scope, reminder
 * controller, account and calendar states it needs.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call forwards one JSONObject item, and the states are captured as shared references.
 */
internal fun updateCalendarItemHandler(
    scope: CoroutineScope,
    personalItems: MutableState<JSONArray>,
    reminders: NativeReminderController,
    account: NativeAccount,
    personalItemsStamp: MutableState<String>,
    calendarFailed: MutableState<Boolean>,
): (JSONObject) -> Unit = { item ->
    updateCalendarItem(scope, personalItems, reminders, account, personalItemsStamp, calendarFailed, item)
}
