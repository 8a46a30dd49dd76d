/*
 * Runs the action through premiumRequest, sending errors to notify with their pMessage text and
 * true, and resets busy and writing afterwards even when something throws.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal suspend fun runInterviewAction(
    action: suspend () -> Unit,
    notify: (String, Boolean) -> Unit,
    busy: MutableState<Boolean>,
    writing: MutableState<Boolean>,
) {
    try {
        premiumRequest({ notify(it.pMessage(), true) }, action)
    } finally {
        busy.value = false; writing.value = false
    }
}
