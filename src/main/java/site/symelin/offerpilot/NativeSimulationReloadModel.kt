/*
 * Fetches fresh simulation data with access.get() and applies it through applySimulation to the
 * same shared states, returning its result.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun nativeSimulationReloadModel(
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>,
) = applySimulation(access, invalidVersion, result, selectedExam, model, exams, access.get())
