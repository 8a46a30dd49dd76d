/*
 * Forwards to openExam unchanged, passing the exam as the last argument and the simulateJupas
 * callback straight through, so all opening logic lives there.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun openSelectedExam(
    exam: JSONObject,
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    selectedExam: MutableState<JSONObject?>,
    result: MutableState<SimulationView?>,
    model: MutableState<JSONObject?>,
    invalidVersion: MutableState<Boolean>,
    exams: MutableState<List<JSONObject>>
) {
    openExam(access, simulateJupas, selectedExam, result, model, invalidVersion, exams, exam)
}
