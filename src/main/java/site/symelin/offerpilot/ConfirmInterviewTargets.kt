/*
 * Confirms the chosen courses as interview targets on the server. On success it reloads the
 * interview model, selects the first chosen course and opens the desk. Any failure is passed to
 * the caller, after a reload when it is a lock conflict.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

private const val INTERVIEW_LOCK_CONFLICT_STATUS = 409

internal suspend fun confirmInterviewTargets(
    chosen: List<JSONObject>,
    access: PremiumAccess,
    confirmed: List<JSONObject>,
    notify: (String, Boolean) -> Unit,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>,
    page: MutableState<InterviewPage>,
) {
    val keys = chosen.map { it.pText("key") }
    try {
        // With no confirmed targets yet the whole set is locked; otherwise the chosen keys are
        // added to the existing lock.
        val path = if (confirmed.isEmpty()) "lock" else "append_targets"
        val response = access.post(path, JSONObject().put("course_keys", JSONArray(keys)))
        val locked = response.optJSONObject("lock")?.pRows("targets").orEmpty()
        // An empty lock list means the confirmation could not be verified.
        if (locked.isEmpty()) throw PremiumFailure(
            503,
            "暫未能核對確認結果，請重新載入課程。",
        )
        loadInterview(access, model, targetKey)
        // Set after loadInterview, which also receives targetKey, so this key is the one left
        // selected; an empty chosen list makes first() throw.
        targetKey.value = keys.first()
        page.value = InterviewPage.Desk
        notify("已確認本年度面試課程。", false)
    } catch (failure: PremiumFailure) {
        // On a lock conflict, reload so the desk shows the current state.
        if (failure.status == INTERVIEW_LOCK_CONFLICT_STATUS) {
            loadInterview(access, model, targetKey)
            page.value = InterviewPage.Desk
        }
        throw failure
    }
}
