/*
 * Opens an attempt given as a JSON object by passing only its id field to openAttempt, along with
 * the shared draft, conflict, failure and page states.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun openAttemptFromJson(
    attempt: JSONObject,
    access: PremiumAccess,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
) {
    openAttempt(access, draft, targetKey, conflict, autoSaveFailed, page, attempt.pText("id"))
}
