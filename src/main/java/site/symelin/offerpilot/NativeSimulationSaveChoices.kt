/*
 * Fetches the simulation with the choices query flag set to "1" and applies the response to the
 * shared states.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun nativeSimulationSaveChoices(
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>,
    adding: MutableState<Boolean>,
) {
    val response = access.get(mapOf("choices" to "1"))
    applySimulation(access, invalidVersion, result, selectedExam, model, exams, response)
    // Runs only after the fetch and apply succeed, so adding stays unchanged if either throws.
    adding.value = true
}
