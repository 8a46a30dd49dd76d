/*
 * Fetches the current simulation state from the service and applies it to the shared states, the
 * same reload used after a target conflict.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadSelectedExam(
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>
) {
    applySimulation(access, invalidVersion, result, selectedExam, model, exams, access.get())
}
