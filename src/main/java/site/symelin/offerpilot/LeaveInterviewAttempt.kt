/*
 * Clears the draft, returns to the desk, sends an empty notice and reloads the interview model. If
 * saveAttempt throws, none of these steps run and the draft stays in place.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun leaveInterviewAttempt(
    current: InterviewDraft?,
    notify: (String, Boolean) -> Unit,
    access: PremiumAccess,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
    model: MutableState<JSONObject?>,
) {
    // Save any pending draft before returning to the desk.
    current?.let {
        saveAttempt(access, notify, draft, targetKey, conflict, autoSaveFailed, page, it, autoSave = false)
    }
    draft.value = null; page.value = InterviewPage.Desk; notify("", false)
    loadInterview(access, model, targetKey)
}
