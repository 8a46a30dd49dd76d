/*
 * Asks the server to start an attempt and applies the returned attempt to the shared draft,
 * target, flag and page state. Any PremiumFailure is rethrown, after a model reload when its
 * status is 409.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun startAttemptAndApply(
    englishOnly: Boolean,
    access: PremiumAccess,
    targetKey: MutableState<String>,
    launchLanguage: MutableState<String>,
    draft: MutableState<InterviewDraft?>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
    model: MutableState<JSONObject?>
) {
    try {
        // An empty target key is sent as JSON null, and englishOnly sends "en" in place of
        // launchLanguage.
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
        throw error
    }
}
