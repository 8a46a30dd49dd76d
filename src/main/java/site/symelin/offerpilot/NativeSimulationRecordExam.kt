/*
 * Records one exam's scores against a target lock and then opens the saved record. Grades are
 * packed into a JSON payload and posted, the returned state is pushed into the shared Compose
 * states by applySimulation, and the returned item goes to openExam.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import java.time.LocalDate
import org.json.JSONObject

internal suspend fun nativeSimulationRecordExam(
    access: PremiumAccess,
    lock: JSONObject,
    notify: (String, Boolean) -> Unit,
    subjects: List<JSONObject>,
    grades: SnapshotStateMap<String, Int>,
    examName: MutableState<String>,
    examDate: MutableState<LocalDate>,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>,
    simulateJupas: suspend (JSONObject) -> JSONObject,
) {
    val scores = JSONObject()
    // Every subject must already have a grade under its key, or checkNotNull throws
    // IllegalStateException before anything is sent.
    subjects.forEach { scores.put(it.pText("key"), checkNotNull(grades[it.pText("key")])) }
    val payload = JSONObject()
        .put("target_lock_id", lock.pText("id"))
        .put("scores", scores)
        .put("name", examName.value.trim())
        .put("exam_date", examDate.value.toString())
    val orderedState = try {
        access.post("record_exam", payload)
    } catch (_: IOException) {
        throw PremiumFailure(503, "連線中斷，暫未能核對儲存結果。請先重新載入模擬考紀錄。")
    }
    applySimulation(access, invalidVersion, result, selectedExam, model, exams, orderedState)
    // applySimulation has already run at this point, so the shared states show the response even
    // when item is missing and this throws.
    val record = orderedState.optJSONObject("item")
        ?: throw PremiumFailure(503, "暫未能核對儲存結果，請查看模擬考紀錄。")
    notify("本次成績已儲存。", false)
    openExam(access, simulateJupas, selectedExam, result, model, invalidVersion, exams, record, orderedState)
}
