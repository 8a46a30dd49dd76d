/*
 * Reopens the attempt with the current draft's id through openAttempt, which updates the shared
 * states, then notifies that the saved version is loaded.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal suspend fun reopenSavedVersion(
    current: InterviewDraft,
    notify: (String, Boolean) -> Unit,
    access: PremiumAccess,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
) {
    openAttempt(access, draft, targetKey, conflict, autoSaveFailed, page, current.id)
    notify("已載入已儲存的版本。", false)
}
