package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Shows one mock exam record. A null view means the record has no computed results yet, so the
 * page offers a new simulation instead of result cards.
 */
@Composable
private fun ColumnScope.simulationPageContent(
    onBack: () -> Unit,
    record: JSONObject,
    view: SimulationView?,
    runAction: (suspend () -> Unit) -> Unit,
    access: PremiumAccess,
    onSimulationSaved: (String, JSONObject) -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeSuccess: MutableState<Boolean>,
    subjects: List<JSONObject>,
    catalog: AppTextCatalog,
    reload: MutableState<Boolean>,
    simulationData: MutableState<JSONObject?>,
    selectedSimulation: MutableState<JSONObject?>,
    simulationView: MutableState<SimulationView?>,
    comparisonData: MutableState<JSONObject?>,
    language: AppLanguage,
    resultNote: MutableState<String>,
) {
    // Back is disabled while an action runs.
    TextButton(onClick = onBack, enabled = !isBusy(busy)) { Text("‹ 返回") }
    PageIntro(pText(record, "name"), pText(record, "exam_date"), false)
    PremiumNotice(premiumNoticeText(notice), showPremiumNotice(noticeSuccess))
    // The loading notice appears only before results exist. During a re-analysis the existing
    // result cards stay visible without it.
    if (isBusy(busy) && view == null) PremiumNotice("正在核對成績與課程要求…")
    WorkspaceCard {
        mockResultsCard(
            record,
            subjects,
            access,
            catalog,
        )
    }
    if (view == null && !isBusy(busy)) {
        // Only these four values are keys. The captured state holders and reload are fixed at
        // first composition and are not refreshed until a key changes.
        val retake = remember(
            runAction,
            access,
            onSimulationSaved,
            record,
        ) {
            {
                runAction {
                    retakeSimulation(
                        record,
                        access,
                        onSimulationSaved,
                        reload,
                        simulationData,
                        selectedSimulation,
                        simulationView,
                        comparisonData,
                    )
                }
            }
        }
        // This button has no enabled flag because the whole block is hidden while busy.
        OutlinedButton(onClick = retake) { Text("開始新的成績模擬") }
    }
    if (view != null) {
        for (result in view.results) SimulationResultCard(
            result,
            access.cycle,
        )
        // View is a key, so each new result set rebuilds the lambda and re-analysis always uses
        // the results on screen.
        val analyze = remember(
            runAction,
            access,
            view,
            subjects,
            language,
            catalog,
            resultNote,
            record,
        ) {
            {
                runAction {
                    reanalyzeSimulation(access, view, record, subjects, language, catalog, resultNote)
                }
            }
        }
        Button(
            onClick = analyze,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy(busy),
        ) { Text("按成績重新分析") }
    }
}

@Composable
private fun ColumnScope.mockResultsCard(
    record: JSONObject,
    subjects: List<JSONObject>,
    access: PremiumAccess,
    catalog: AppTextCatalog,
) {
    PremiumHeading("本次模擬成績")
    // optJSONObject yields null when the record has no "scores" object, and each subject line then
    // receives null.
    val scores = record.optJSONObject("scores")
    for (subject in subjects) Text(mockSubjectResult(subject, scores, catalog))
    // The record was computed under a different analysis release than the current one, so
    // re-running recalculates it while keeping the saved scores.
    if (pText(record, "analysis_release_id") != access.analysisId) {
        PremiumNote("按目前分析版本重新計算，原紀錄及成績會保留。")
    }
}

@Composable
private fun ColumnScope.simulationSectionsContent(
    overview: JSONObject?,
    runAction: (suspend () -> Unit) -> Unit,
    access: PremiumAccess,
    current: JSONObject?,
    comparisons: List<JSONObject>,
    notice: MutableState<String>,
    noticeSuccess: MutableState<Boolean>,
    reload: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    simulationData: MutableState<JSONObject?>,
    selectedSimulation: MutableState<JSONObject?>,
    simulationView: MutableState<SimulationView?>,
    comparisonData: MutableState<JSONObject?>,
    mockExams: List<JSONObject>,
    selectedIndex: Int,
    canEdit: Boolean,
    onAddSubject: () -> Unit,
    premium: Boolean,
    language: AppLanguage,
    catalog: AppTextCatalog,
    resultNote: MutableState<String>,
    onSimulationSaved: (String, JSONObject) -> Unit,
    compareFirst: MutableState<String>,
    compareSecond: MutableState<String>,
    compareScores: SnapshotStateMap<String, String>,
    onCompare: (String, String) -> Unit,
    onOpenLegacy: (String, JSONObject) -> Unit,
) {
    PageIntro("成績模擬", "按本次模擬考成績，查看心儀課程的申請要求及提分建議。")
    PremiumNotice(premiumNoticeText(notice), showPremiumNotice(noticeSuccess))
    // Until the overview is loaded, only the loading notice or the start button is shown.
    if (overview == null || needsReload(reload)) {
        if (isBusy(busy)) PremiumNotice("正在載入成績模擬…")
        else {
            val load = remember(
                runAction,
                access,
            ) {
                {
                    runAction {
                        loadSimulationAction(
                            access,
                            reload,
                            simulationData,
                            selectedSimulation,
                            simulationView,
                            comparisonData,
                        )
                    }
                }
            }
            OutlinedButton(onClick = load) { Text("開始成績模擬") }
        }
        // Returning here skips every section below until an overview exists and no reload is
        // pending.
        return
    }
    WorkspaceCard {
        simulationResultsSection(
            mockExams,
            selectedIndex,
            overview,
            canEdit,
            onAddSubject,
            premium,
            runAction,
            access,
            language,
            catalog,
            busy,
            reload,
            simulationData,
            selectedSimulation,
            simulationView,
            comparisonData,
            resultNote,
        )
    }
    // Comparison needs a selected simulation and at least one other record to compare against.
    if (current != null && comparisons.isNotEmpty()) {
        WorkspaceCard {
            simulationCompareSection(
                comparisons,
                runAction,
                access,
                current,
                onSimulationSaved,
                compareFirst,
                busy,
                compareSecond,
                language,
                compareScores,
                onCompare,
                reload,
                simulationData,
                selectedSimulation,
                simulationView,
                comparisonData,
            )
        }
    }
    if (current != null) {
        WorkspaceCard {
            simulationDetailSection(
                overview,
                runAction,
                access,
                noticeSuccess,
                reload,
                simulationData,
                selectedSimulation,
                simulationView,
                comparisonData,
                busy,
                onSimulationSaved,
            )
        }
    }
    // optInt gives 0 when "legacy_count" is absent, so the legacy card stays hidden.
    if (overview.optInt("legacy_count") > 0) {
        WorkspaceCard {
            PremiumHeading("舊版成績模擬")
            val openLegacy = remember(
                runAction,
                access,
                onOpenLegacy,
            ) {
                { cycleDetailAction(runAction, access, onOpenLegacy) }
            }
            OutlinedButton(onClick = openLegacy, enabled = !isBusy(busy)) {
                Text("查看舊版成績模擬結果")
            }
        }
    }
}
