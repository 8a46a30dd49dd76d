/*
 * Refetches the simulation with a plain access.get() and passes the response to applySimulation,
 * which updates the given shared states.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun nativeSimulationRefreshModel(
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    selectedExam: MutableState<JSONObject?>,
    model: MutableState<JSONObject?>,
    exams: MutableState<List<JSONObject>>,
) = applySimulation(access, invalidVersion, result, selectedExam, model, exams, access.get())
