/*
 * Adapts signedWorkspaceUpdateCalendarItems into a JSONArray callback that shares the stamp, items
 * and failure states.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONArray

/**
 * Each invoked array is passed along whole.
 */
internal fun updateCalendarItemsHandler(
    personalItemsStamp: MutableState<String>,
    personalItems: MutableState<JSONArray>,
    calendarFailed: MutableState<Boolean>,
): (JSONArray) -> Unit = { items ->
    signedWorkspaceUpdateCalendarItems(personalItemsStamp, personalItems, calendarFailed, items)
}
