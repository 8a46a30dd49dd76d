/*
 * Submits the chosen courses as targets to the premium service and applies the simulation it
 * returns. The body always carries the chosen keys and an acknowledgement, and adds extra fields
 * only when they apply. When appending, it posts to append_targets; otherwise it posts to
 * lock_targets. Success clears the adding flag and shows a message; failures propagate to the
 * caller.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun annualTargetsSubmit(
    chosen: List<JSONObject>,
    lock: JSONObject?,
    access: PremiumAccess,
    appending: Boolean,
    notify: (String, Boolean) -> Unit,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>,
    adding: MutableState<Boolean>
) {
    val body = JSONObject()
        .put("target_keys", JSONArray(chosen.map { pText(it, "key") }))
        .put("acknowledgement", "annual_targets_v1")
    // The lock id is added only when a lock object is passed; with null the field is left out.
    lock?.let { body.put("target_lock_id", pText(it, "id")) }
    // Acknowledge information targets when any chosen course is informational or carries selection warnings.
    if (chosen.any { simulationMode(it) == "information" || pNotes(it.optJSONArray("selection_warnings")).isNotEmpty() }) {
        body.put("information_acknowledgement", "information_targets_v1")
    }
    try {
        val next = access.post(if (appending) "append_targets" else "lock_targets", body)
        applySimulation(access, invalidVersion, result, selectedExam, model, exams, next)
    } catch (failure: PremiumFailure) {
        // On a conflict, reload the current state before rethrowing.
        if (failure.status == 409) {
            // Only a 409 reaches here; other failures are rethrown with adding left unchanged.
            applySimulation(access, invalidVersion, result, selectedExam, model, exams, access.get())
            adding.value = false
        }
        throw failure
    }
    // Reached only after a successful post and apply, so the message never follows a failed
    // submit.
    adding.value = false
    notify(
        if (appending) "已新增心儀課程。" else "心儀課程已確認，可輸入本次模擬成績。",
        false
    )
}
