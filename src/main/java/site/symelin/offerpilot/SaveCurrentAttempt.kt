package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

/**
 * Saves the given draft with autoSave = false, so no success notice is requested after the
 * save.
 */
private suspend fun saveCurrentAttempt(
    current: InterviewDraft,
    access: PremiumAccess,
    notify: (String, Boolean) -> Unit,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>
) = saveAttempt(
    access,
    notify,
    draft,
    targetKey,
    conflict,
    autoSaveFailed,
    page,
    current,
    autoSave = false
)
