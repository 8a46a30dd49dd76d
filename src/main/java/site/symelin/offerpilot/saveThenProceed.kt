/*
 * Saves the edited draft with saveAttempt, passing false as its final flag, and then runs the
 * proceed callback.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal suspend fun saveThenProceed(
    editing: InterviewDraft,
    proceed: () -> Unit,
    access: PremiumAccess,
    notify: (String, Boolean) -> Unit,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
) {
    saveAttempt(access, notify, draft, targetKey, conflict, autoSaveFailed, page, editing, false)

    // Runs only after saveAttempt returns; if it throws, proceed is never called.
    proceed()
}
