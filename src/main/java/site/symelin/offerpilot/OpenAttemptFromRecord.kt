/*
 * Opens a saved attempt record by reading its "id" text with pText and passing it, along with the
 * shared state holders, to openAttempt.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun openAttemptFromRecord(
    attempt: JSONObject,
    access: PremiumAccess,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>
) = openAttempt(access, draft, targetKey, conflict, autoSaveFailed, page, pText(attempt, "id"))
