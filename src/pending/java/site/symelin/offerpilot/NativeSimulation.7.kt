package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

// Saved simulation records with the retake, open and next-page actions.
@Composable
private fun ColumnScope.simulationCardContent(
    simulation: JSONObject,
    launchTask: (suspend () -> Unit) -> Unit,
    access: PremiumAccess,
    canRetake: MutableState<Boolean>,
    pageIndex: MutableState<JSONObject?>,
    sessionId: MutableState<String?>,
    message: MutableState<String>,
    selected: MutableState<JSONObject?>,
    simulations: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
    onResult: (JSONObject, String) -> Unit,
) {
    // `optInt` returns 0 when `exam_count` is absent, so a missing count shows as 0.
    PremiumHeading("模擬考紀錄", "共 ${simulation.optInt("exam_count")} 次")
    if (showRetake(canRetake)) {
        // The MutableState holders are left out of the key because they are the same objects
        // across recompositions. Only `launchTask` and `access` rebuild the action.
        val runRetake = remember(launchTask, access) { { launchTask { simulationRetakeAction(access, pageIndex, sessionId, message, selected, simulations) } } }
        TextButton(onClick = runRetake, enabled = !isBusy(busy)) { Text("使用我最新電子文件重新生成") }
    }
    if (simulationsOf(simulations).isEmpty()) PremiumNote("儲存第一次模擬考成績後，可在這裏重看分析。")
    // The loop variable shadows the `simulation` parameter, so inside the loop `simulation` means
    // one saved record. After the loop, the name refers to the parameter again.
    for (simulation in simulationsOf(simulations)) {
        HorizontalDivider()
        Text(pText(simulation, "name"), fontWeight = FontWeight.SemiBold)
        PremiumNote(pText(simulation, "exam_date"))
        // The record is part of the remember key, so each row keeps an action bound to its own
        // record.
        val openSimulation = remember(launchTask, access, onResult, simulation) { { launchTask { simulationDetailAction(simulation, access, onResult, message, sessionId, selected, pageIndex, simulations) } } }
        TextButton(onClick = openSimulation, enabled = !isBusy(busy)) { Text("查看模擬考") }
    }
    // The next-page button only appears when `pagination.next_before` is present and non-empty.
    // That cursor is passed to the page request.
    simulation.optJSONObject("pagination")?.let { pText(it, "next_before") }?.takeIf(String::isNotEmpty)?.let { before ->
        val runNextPage = remember(launchTask, access, before) { { launchTask { simulationPageAction(access, before, pageIndex, sessionId, message, selected, simulations) } } }
        OutlinedButton(onClick = runNextPage, enabled = !isBusy(busy)) { Text("下一頁") }
    }
}

private fun runSimulationAction(
    launchTask: (suspend () -> Unit) -> Unit, access: PremiumAccess, simulation: JSONObject,
    onResult: (JSONObject, String) -> Unit, selectedCourses: List<JSONObject>, choices: SnapshotStateMap<String, String>,
    canRetake: MutableState<Boolean>, pageIndex: MutableState<JSONObject?>, sessionId: MutableState<String?>,
    message: MutableState<String>, selected: MutableState<JSONObject?>, simulations: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>, onFinished: (JSONObject, String) -> Unit,
) {
    launchTask {
        simulationStartAction(
            access, simulation, onResult, selectedCourses, choices, canRetake, pageIndex, sessionId,
            message, selected, simulations, busy, onFinished,
        )
    }
}

private fun simulationFollowUpAction(
    launchTask: (suspend () -> Unit) -> Unit,
    access: PremiumAccess,
    onResult: (JSONObject, String) -> Unit,
) {
    launchTask { simulationFollowUp(access, onResult) }
}

@Composable
internal fun SimulationPickerDetails(simulation: JSONObject) {
    val year = simulation.simulationYear()
    // Empty parts are dropped so no stray separator appears. A label with no year shows just the
    // label.
    val detail = listOf(localizedCopy(simulation.modeLabel()), year).filter(String::isNotEmpty).joinToString(" · ")
    PremiumNote(detail)
    val gaps = mutableListOf<String>()
    // Gaps from all three keys are merged into one list. A key that is missing contributes
    // nothing.
    listOf("simulation_gaps", "gaps", "verification_gaps").forEach { key ->
        gaps.addAll(pNotes(simulation.optJSONArray(key)))
    }
    // `distinct` keeps the first occurrence, so a gap repeated under several keys is shown once,
    // in key order.
    gaps.distinct().forEach { PremiumNote(it) }
    pNotes(simulation.optJSONArray("selection_warnings")).distinct().forEach { PremiumNotice(it) }
}

@Composable
private fun SimulationResultCard(result: SimulationResult, cycle: String) {
    val copy = localAppCopy.current
    val language = localAppLanguage.current
    WorkspaceCard {
        PremiumHeading(
            courseDisplayName(result.course, language, copy, pCourseName(result.course)),
            pCourseMeta(result.course, language, copy),
        )
        result.summary(cycle, copy).forEach { PremiumNote(it) }
        Text(result.recommendation(cycle, copy), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        val needs = result.improvements(copy)
        if (needs.isNotEmpty()) {
            Text("本方案需提升", fontWeight = FontWeight.SemiBold)
            needs.forEach { Text(it) }
        }
        val maintained = result.maintained(copy)
        if (maintained.isNotEmpty()) {
            Text("本方案可維持", fontWeight = FontWeight.SemiBold)
            maintained.forEach { Text(it) }
            // This caveat is shown only when there is at least one maintained item.
            PremiumNote("「可維持」只適用於這個完整組合。")
        }
        val notes = result.notes(copy)
        if (notes.isNotEmpty()) {
            HorizontalDivider()
            notes.forEach { PremiumNote(it) }
        }
        result.sourceLinks(copy).forEach { (label, url) ->
            PremiumSource(url, copy.format("查看{0}", label))
        }
    }
}
