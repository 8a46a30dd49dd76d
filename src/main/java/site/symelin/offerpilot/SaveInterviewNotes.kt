/*
 * Saves the draft through saveAttempt with autoSave off, then posts a notes-saved message. If
 * saveAttempt throws, the message is not shown and the exception reaches the caller.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal suspend fun saveInterviewNotes(
    current: InterviewDraft,
    notify: (String, Boolean) -> Unit,
    access: PremiumAccess,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
) {
    saveAttempt(access, notify, draft, targetKey, conflict, autoSaveFailed, page, current, autoSave = false)
    notify("備註已儲存。", false)
}
