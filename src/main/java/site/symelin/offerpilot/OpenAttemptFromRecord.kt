package site.symelin.offerpilot

import org.json.JSONObject

/**
 * Only the record's "id" is passed on; no other field of the attempt record is read here.
 */
private suspend fun openAttemptFromRecord(
    attempt: JSONObject,
    access: PremiumAccess,
    draft: androidx.compose.runtime.MutableState<InterviewDraft?>,
    targetKey: androidx.compose.runtime.MutableState<String>,
    conflict: androidx.compose.runtime.MutableState<Boolean>,
    autoSaveFailed: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<InterviewPage>
) = openAttempt(access, draft, targetKey, conflict, autoSaveFailed, page, pText(attempt, "id"))
