package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadBefore(
    cursor: String,
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>,
) {
    // Fetches with the cursor as the "before" query, then hands that payload to applySimulation
    // with merge set to true.
    applySimulation(
        access,
        invalidVersion,
        result,
        selectedExam,
        model,
        exams,
        access.get(mapOf("before" to cursor)),
        merge = true,
    )
}
