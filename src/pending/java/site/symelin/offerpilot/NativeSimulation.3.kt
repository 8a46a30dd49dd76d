package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readDetail(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readExamList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readView(state: MutableState<SimulationView?>): SimulationView? = state.value

private fun readReport(state: MutableState<NativeAnalysisReport?>): NativeAnalysisReport? = state.value

private fun readSelected(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText25(state: MutableState<String?>): String? = state.value

private fun readFlag28(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText31(state: MutableState<String?>): String? = state.value

internal fun readDate34(state: MutableState<LocalDate?>): LocalDate? = state.value

private fun onRunClick(
    scope: CoroutineScope,
    error: (String?, Boolean) -> Unit,
    loadingState: MutableState<Boolean>,
    access: PremiumAccess,
    action: suspend () -> Unit
) {
    // The busy flag is set before the coroutine starts, so a second tap before it runs is ignored
    // and only one run is in flight.
    if (readFlag19(loadingState)) return
    setFlag20(loadingState, true)
    error("", false)
    scope.launch {
        nativeSimulationRun(action, access, error, loadingState)
    }
}

private fun applySimulation(
    access: PremiumAccess,
    lockedState: MutableState<Boolean>,
    viewState: MutableState<SimulationView?>,
    selectedState: MutableState<JSONObject?>,
    detailState: MutableState<JSONObject?>,
    examRowsState: MutableState<List<JSONObject>>,
    result: JSONObject,
    merge: Boolean = false
) {
    try {
        verifySimulation(result, access)
    } catch (failure: PremiumFailure) {
        setFlag23(lockedState, true)
        setView8(viewState, null)
        setDetail14(selectedState, null)
        throw failure
    }
    setFlag23(lockedState, false)
    setDetail2(detailState, result)
    val fresh = pRows(result, "exams")
    // With merge, distinctBy keeps the first row per id, so already-listed exams win over fresh
    // copies: existing [a, b] plus fresh [b, c] gives [a, b, c] with the old b. Without merge the
    // list is replaced by the fresh rows.
    setExamList5(examRowsState, if (merge) (readExamList(examRowsState) + fresh).distinctBy { pText(it, "id") } else fresh)
}

internal suspend fun openExam(
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    detailState: MutableState<JSONObject?>,
    viewState: MutableState<SimulationView?>,
    detailResult: MutableState<JSONObject?>,
    lockedState: MutableState<Boolean>,
    examRowsState: MutableState<List<JSONObject>>,
    exam: JSONObject,
    preloadedDetail: JSONObject? = null
) {
    // The new selection is set and the old view cleared before loading, so a previous exam's
    // result is never shown with this one.
    setDetail14(detailState, exam)
    setView8(viewState, null)
    // A preloaded detail skips the request; either way it is verified before use.
    val detail = preloadedDetail ?: access.get(mapOf("exam_id" to pText(exam, "id")))
    verifySimulation(detail, access)
    // Falls back from "selected_exam" to "item" to the tapped exam itself.
    val selected = detail.optJSONObject("selected_exam") ?: detail.optJSONObject("item") ?: exam
    // Rejects a detail whose resolved exam id differs from the chosen exam, so one exam's advice
    // is never shown under another.
    if (pText(selected, "id") != pText(exam, "id")) throw PremiumFailure(409, "載入的建議與選取的模擬考紀錄不符，請重新開啟。")
    val lock = detail.optJSONObject("lock")
    // Re-apply the loaded detail only when its lock keys differ from the current one.
    if (lock?.let { simulationKeys(it) } != readDetail(detailResult)?.optJSONObject("lock")?.let { simulationKeys(it) }) {
        applySimulation(access, lockedState, viewState, detailState, detailResult, examRowsState, detail)
    }
    // The view is computed only after any lock change has been applied.
    setView8(viewState, calculateSimulation(detail, selected, simulateJupas))
}

@Composable
private fun ColumnScope.workspaceContent(
    onBack: () -> Unit,
    selected: JSONObject?,
    saveReport: (String, ByteArray) -> Unit,
    report: NativeAnalysisReport,
    locked: Boolean,
    lockMessage: String?
) {
    TextButton(onClick = onBack) { Text("返回模擬中心") }
    PageIntro(
        title = "我的心儀課程提分建議",
        subtitle = selected?.let { pText(it, "name") }.orEmpty(),
        dense = false
    )
    PremiumNotice(lockMessage = lockMessage, locked = locked)
    Button(
        onClick = { saveReport(report.filename, report.bytes) },
        modifier = Modifier.fillMaxWidth()
    ) { Text("PDF分析") }
    NativePdfPages(report = report)
}

private fun onDismissReport(
    error: (String?, Boolean) -> Unit,
    reviewReport: MutableState<NativeAnalysisReport?>
) {
    setReport11(reviewReport, null)
    error("", false)
}

private fun onCloseFlag(
    error: (String?, Boolean) -> Unit,
    flagEditorOpen: MutableState<Boolean>
) {
    setFlag17(flagEditorOpen, false)
    error("", false)
}

private fun onChosenExams(
    launchBusy: (suspend () -> Unit) -> Unit,
    application: JSONObject,
    access: PremiumAccess,
    mandatorySubjects: Boolean,
    confirmed: suspend (JSONObject) -> Any,
    lockChanged: MutableState<Boolean>,
    selectedExam: MutableState<JSONObject?>,
    simulation: MutableState<SimulationView?>,
    simulationError: MutableState<JSONObject?>,
    examResults: MutableState<List<JSONObject>>,
    examHasNext: MutableState<Boolean>,
    chosen: List<JSONObject>
) {
    launchBusy { nativeSimulationChosen(chosen, application, access, mandatorySubjects, confirmed, lockChanged, selectedExam, simulation, simulationError, examResults, examHasNext) }
}

private fun onCloseAll(
    error: (String?, Boolean) -> Unit,
    selected: MutableState<JSONObject?>,
    view: MutableState<SimulationView?>
) {
    setDetail14(selected, null)
    setView8(view, null)
    error("", false)
}

private fun onConfirm(
    performConfirm: () -> Unit,
    loadingState: MutableState<Boolean>
) {
    // Confirm is ignored while a run is in progress.
    if (readFlag19(loadingState)) return
    performConfirm()
}
