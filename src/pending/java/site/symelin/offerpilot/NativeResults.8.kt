package site.symelin.offerpilot

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Builds the lazy list of course details: the title with section shortcuts, the fact
// cards, the official sources and the application actions.
internal fun LazyListScope.nativeCourseDetailList(
    applicationSections: Map<String, List<String>>,
    sourceLinks: List<Pair<String, String>>,
    toolName: String,
    onBack: () -> Unit,
    row: JSONObject,
    copy: AppTextCatalog,
    programmeView: Boolean,
    course: ResultCourse,
    localizedSectionTitles: List<String>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    context: Context,
    linkError: MutableState<Boolean>,
    onAddPlanner: (String) -> Unit,
    onCopyAction: (String) -> Unit,
    onExportCalendar: (String) -> Unit,
    questionPrompt: String,
    onAskQuestion: (String) -> Unit,
    onRemoveDecision: (String) -> Unit
) {
    item(key = "course-title") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = onBack) { Text("返回選取方案") }
            PageIntro(
                title = resultCourseName(row, copy, programmeView),
                eyebrow = resultMetadata(row, copy)
            )
            val score = courseScore(row, course.bandBCandidate, copy)
            val history = courseHistory(course, copy)
            WorkspaceCard {
                CourseFactsCard(
                    copy = copy,
                    score = score,
                    history = history
                )
            }
            // Shortcuts that scroll the list to the sections present for this course.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each shortcut scrolls to the position its title has in localizedSectionTitles.
                // That list therefore has to follow the same order as the items emitted below. A
                // title missing from it gets no button.
                listOf("入學要求", "計分方法", "往年取錄", "資料來源", "申請工具")
                    .forEach { section ->
                        localizedSectionTitles.indexOf(section)
                            .takeIf { it >= 0 }
                            ?.let {
                                TextButton(onClick = {
                                    coroutineScope.launch { listState.animateScrollToItem(it) }
                                }) { Text(section) }
                            }
                    }
            }
        }
    }
    // Titles double as lazy item keys, and Compose rejects duplicate keys. A section titled
    // "course-title", "資料來源" or "申請工具" would clash with the fixed items. Cards appear in the map's
    // iteration order.
    applicationSections.forEach { (title, lines) ->
        item(key = title) { NativeFactsCard(title, lines) }
    }
    if (sourceLinks.isNotEmpty()) {
        // This key matches the shortcut label, so the shortcut and this card share the same name.
        item(key = "資料來源") {
            WorkspaceCard {
                Text(
                    "官方資料來源",
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium
                )
                // Every link writes the same flag. A successful open clears an error left by an
                // earlier failed link.
                sourceLinks.forEach { (label, target) ->
                    TextButton(onClick = {
                        linkError.value = !openNativeExternalLink(context, target)
                    }) { Text(label) }
                }
                if (linkError.value) {
                    Text(
                        "暫時未能開啟瀏覽器。",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
    // With an empty toolName, every action would have no target, so the whole card is omitted.
    if (toolName.isNotEmpty()) {
        item(key = "申請工具") {
            WorkspaceCard {
                Text(
                    "安排申請",
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium
                )
                Button(onClick = { onAddPlanner(toolName) }, modifier = Modifier.fillMaxWidth()) { Text("加入申請清單") }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onCopyAction(toolName) }) { Text("複製資料") }
                    OutlinedButton(onClick = { onExportCalendar(toolName) }) { Text("匯出") }
                    // A blank prompt hides only this button. The other actions still show.
                    if (questionPrompt.isNotBlank()) {
                        OutlinedButton(onClick = { onAskQuestion(questionPrompt) }) { Text("問AI") }
                    }
                    OutlinedButton(onClick = { onRemoveDecision(toolName) }) { Text("自清單刪除") }
                }
            }
        }
    }
}
