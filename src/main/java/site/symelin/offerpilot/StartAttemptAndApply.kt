package site.symelin.offerpilot

import org.json.JSONObject

internal suspend fun startAttemptAndApply(
    englishOnly: Boolean,
    access: PremiumAccess,
    targetKey: androidx.compose.runtime.MutableState<String>,
    launchLanguage: androidx.compose.runtime.MutableState<String>,
    draft: androidx.compose.runtime.MutableState<InterviewDraft?>,
    conflict: androidx.compose.runtime.MutableState<Boolean>,
    autoSaveFailed: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<InterviewPage>,
    model: androidx.compose.runtime.MutableState<JSONObject?>
) {
    try {
        // An empty target key is sent as JSON null, not "". Language is forced to "en" when
        // englishOnly.
        val response = access.post("start", JSONObject()
            .put("target_key", targetKey.value.ifEmpty { null } ?: JSONObject.NULL)
            .put("language", if (englishOnly) "en" else launchLanguage.value))
        applyAttempt(
            draft,
            targetKey,
            conflict,
            autoSaveFailed,
            page,
            getAttempt(response)
        )
    } catch (error: PremiumFailure) {
        // On a conflict, refresh the model before passing the failure on.
        if (error.status == 409) loadInterview(access, model, targetKey)
        // Rethrown after any refresh so the caller still handles every failure, including 409.
        throw error
    }
}
