package site.symelin.offerpilot

/**
 * Saves the given draft with autoSave = false, so no success notice is requested after the
 * save.
 */
private suspend fun saveCurrentAttempt(
    current: InterviewDraft,
    access: PremiumAccess,
    notify: (String, Boolean) -> Unit,
    draft: androidx.compose.runtime.MutableState<InterviewDraft?>,
    targetKey: androidx.compose.runtime.MutableState<String>,
    conflict: androidx.compose.runtime.MutableState<Boolean>,
    autoSaveFailed: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<InterviewPage>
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
