/*
 * Opens a previously chosen exam by forwarding it, with the premium access, the simulateJupas
 * callback and all shared screen states, unchanged to openExam.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun openPreviousExam(
    previous: JSONObject,
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    selectedExam: MutableState<JSONObject?>,
    result: MutableState<SimulationView?>,
    model: MutableState<JSONObject?>,
    invalidVersion: MutableState<Boolean>,
    exams: MutableState<List<JSONObject>>,
) {
    openExam(access, simulateJupas, selectedExam, result, model, invalidVersion, exams, previous)
}
