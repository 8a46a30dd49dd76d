package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

private val examGradeLabels = listOf("第 5 級或以上", "第 4 級或以上", "第 3 級或以上", "第 2 級或以上", "第 1 級或以上", "U 級")

/**
 * Each option's value is its index in examGradeLabels, so 0 means level 5 or above and 5 means U.
 * Grades are stored as these indices, not as DSE levels.
 */
private val examGradeOptions = examGradeLabels.mapIndexed { index, label -> index to label }

// Score-entry section of the simulation card: exam name, date, one grade menu per subject,
// the save button and a button that refills the grades of the latest saved result.
@Composable
private fun ColumnScope.ExamInputSection(
    subjects: List<JSONObject>,
    onMessage: (String) -> Unit,
    access: PremiumAccess,
    profile: JSONObject,
    onSaved: (String, JSONObject) -> Unit,
    scoreInputState: MutableState<String>,
    savingState: MutableState<Boolean>,
    examDateState: MutableState<LocalDate>,
    language: AppLanguage,
    grades: SnapshotStateMap<String, Int>,
    onRequest: (String, JSONObject) -> Unit,
    extraState1: MutableState<String>,
    extraState2: MutableState<String>,
    extraState3: MutableState<String>,
    extraState4: MutableState<String>,
    savedResultsState: MutableState<List<JSONObject>>,
) {
    PremiumHeading("輸入本次模擬成績", "每次儲存會新增一份獨立的模擬考紀錄。")
    OutlinedTextField(
        value = scoreInputState.value,
        onValueChange = { scoreInputState.value = it.take(120) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingState.value,
        label = { Text("模擬考名稱 / 學校 / 日期") },
        singleLine = true,
    )
    PremiumDate(
        "考試日期",
        examDateState.value,
        !savingState.value,
        { examDateState.value = it },
    )

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Fall back to one menu per row when two would not fit at the current font scale.
        val minColumn = if (language == AppLanguage.English) 340.dp else 250.dp
        // For example, Chinese at fontScale 1.3 needs 250 × 1.3 = 325dp for two columns.
        val columns = if (maxWidth < minColumn * LocalDensity.current.fontScale) 1 else 2
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With two columns and an odd subject count, the last row holds one menu. Its
            // weight(1f) lets it span the full width.
            subjects.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { subject ->
                        val key = subject.pText("key")
                        val label = subject.pText("label")
                        PremiumMenu(
                            label = label,
                            selectedValue = grades[key] ?: -1,
                            options = examGradeOptions,
                            enabled = !savingState.value,
                            modifier = Modifier.weight(1f),
                            onSelect = { value ->
                                if (value < 0) {
                                    // A negative selection removes the key rather than storing -1,
                                    // so the completeness check above sees the subject as missing.
                                    grades.remove(key)
                                } else {
                                    grades[key] = value
                                }
                            },
                        )
                    }
                }
            }
        }
    }
    PremiumNote("請填齊各科 DSE 等級，低於第 1 級可選 U。公社科結果、身分及報考科目沿用已確認資料。")
    // Every subject must have an index in grades before saving. With an empty subject list, all()
    // is true, so only savingState blocks the button.
    val enabled = !savingState.value && subjects.all { grades[it.pText("key")] != null }
    Button(
        onClick = {
            saveSimulation(
                onMessage,
                access,
                profile,
                onRequest,
                subjects,
                grades,
                scoreInputState,
                examDateState,
                extraState1,
                extraState2,
                extraState3,
                extraState4,
                savedResultsState,
                onSaved,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text(if (savingState.value) "請稍候…" else "分析並儲存本次成績") }

    // Only the first entry of savedResultsState is used. Its "scores" object is read by subject
    // key.
    val previous = savedResultsState.value.firstOrNull()?.optJSONObject("scores")
    if (previous != null) {
        TextButton(
            onClick = {
                grades.clear()
                subjects.forEach { subject ->
                    val key = subject.pText("key")
                    // Missing or out-of-range values are skipped, so that subject stays unset and
                    // keeps the save button disabled until it is chosen.
                    previous.optInt(key, -1)
                        .takeIf { it in examGradeLabels.indices }
                        ?.let { option -> grades[key] = option }
                }
            },
            enabled = !savingState.value,
            content = { Text("沿用上次成績") },
        )
    }
}
