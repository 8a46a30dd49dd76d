/*
 * Saves the given draft through saveAttempt with true as its final flag, where saveThenProceed
 * passes false; all shared state passes through unchanged.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal suspend fun autoSaveDraft(
    current: InterviewDraft,
    access: PremiumAccess,
    notify: (String, Boolean) -> Unit,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
) {
    saveAttempt(access, notify, draft, targetKey, conflict, autoSaveFailed, page, current, true)
}
