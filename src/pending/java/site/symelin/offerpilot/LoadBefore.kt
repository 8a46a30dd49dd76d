package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadBefore(
    cursor: String,
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView>,
    selectedExam: MutableState<JSONObject>,
    model: MutableState<JSONObject>,
    exams: MutableState<List<JSONObject>>,
) {
    // Fetches with the cursor as the "before" query, then hands that payload to applyResult with
    // append set to true.
    applyResult(
        access = access,
        invalidVersion = invalidVersion,
        result = result,
        selectedExam = selectedExam,
        model = model,
        exams = exams,
        payload = access.get(mapOf("before" to cursor)),
        append = true,
    )
}
