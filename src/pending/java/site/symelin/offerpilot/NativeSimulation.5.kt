package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable
private fun ColumnScope.SimulationWorkspaceContent(list: List<JSONObject>, pending: Int, selection: JSONObject, baselineReady: Boolean, onBrowse: (() -> Unit)?, canAdd: Boolean, onAction: (suspend () -> Unit) -> Unit, access: PremiumAccess, language: AppLanguage, catalog: AppTextCatalog, busy: MutableState<Boolean>, stateA: MutableState<Boolean>, stateB: MutableState<Boolean>, stateC: MutableState<Boolean>, stateD: MutableState<Boolean>, stateE: MutableState<Boolean>, stateF: MutableState<Boolean>) {
    // Confirmed count out of confirmed plus still-open slots.
    PremiumHeading("本年度心儀課程", list.size.toString() + "／" + (list.size + pending) + " 個已確認")
    for (course in list) {
        HorizontalDivider()
        Text(courseDisplayName(course, language, catalog, pCourseName(course)), fontWeight = FontWeight.SemiBold)
        PremiumNote(pCourseMeta(course, language, catalog))
        SimulationPickerDetails(course)
    }
    // A non-empty baseline_error from selection overrides the default hint. Otherwise confirmed
    // courses are checked first, then baselineReady.
    PremiumNote(pText(selection, "baseline_error").ifEmpty { if (list.isNotEmpty()) "已確認的課程本年度不可更改或刪除。你可分次新增，最多確認 4 個。" else if (baselineReady) "先確認至少一個心儀課程，即可開始成績模擬。" else "請先在升學規劃確認基準成績。你仍可瀏覽完整課程目錄。" })
    // Needs both a missing baseline and a browse handler.
    if (!baselineReady && onBrowse != null) TextButton(
        onClick = onBrowse,
        enabled = !busy.value
    ) { Text("瀏覽課程目錄") }
    // Shown only while open slots remain. If canAdd is false, a click only sets stateF and the
    // action does not run. Both are blocked while busy.
    if (pending > 0) Button(
        onClick = { if (canAdd) onAction { simulationAction(access, stateA, stateB, stateC, stateD, stateE, stateF) } else stateF.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value
    ) {
        // The label checks baselineReady before canAdd, so without a baseline it always reads as
        // browsing.
        Text(
            if (!baselineReady) {
                "瀏覽課程目錄"
            } else if (canAdd) {
                "新增心儀課程"
            } else {
                "選擇心儀課程"
            }
        )
    }
}
