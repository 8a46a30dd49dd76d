package site.symelin.offerpilot

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Lazy list items of the pathway course detail page: the title, entry requirements,
// admission records, official sources and application tools.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.addPathwayCourseItems(
    showRecords: Boolean,
    officialSources: List<JSONObject>,
    applicationTool: String,
    onTitleButtonClick: () -> Unit,
    row: JSONObject,
    language: AppLanguage,
    catalog: AppTextCatalog,
    chips: List<String>,
    scope: CoroutineScope,
    listState: LazyListState,
    entryRow: JSONObject?,
    extraRow: JSONObject?,
    sourceRow: JSONObject?,
    extraSources: List<JSONObject>,
    context: Context,
    failedState: MutableState<Boolean>,
    onApplyTap: (String) -> Unit,
    applyLabel: String,
    onShareTap: () -> Unit,
    pathwayIndex: Int,
    onHelpTap: () -> Unit,
    course: NativePathwayCourse,
    onCompareTap: (NativePathwayCourse, Boolean) -> Unit,
    compact: Boolean,
) {
    item(key = "pathway-course-title") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = onTitleButtonClick) { Text("開設學系") }
            PageIntro(
                courseDisplayName(row, language, catalog, nativeCourseName(row)),
                pathwayCourseMetadata(row, language, catalog),
            )
            WorkspaceCard {
                PathwayCourseFacts(row, catalog).forEach { fact ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(fact.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(fact.value, style = MaterialTheme.typography.titleSmall)
                        // An empty note adds no line, so facts without notes stay compact.
                        if (fact.note.isNotEmpty()) {
                            Text(fact.note, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // remember keeps each chip's click lambda across recompositions. It is rebuilt only
            // when scope, listState or the chip's index changes.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip scrolls the list to the section at its own position.
                chips.forEachIndexed { index, chip ->
                    TextButton(onClick = remember(scope, listState, index) { { scrollToFact(scope, listState, index) } }) {
                        Text(chip)
                    }
                }
            }
        }
    }

    // Item keys must stay unique within this list, because Compose throws on a repeated key.
    // Stable keys also let the list keep its place when the optional sections below come and go.
    item(key = "入學要求") {
        WorkspaceCard { entryRequirementsCard(entryRow, row, extraRow, catalog) }
    }

    if (showRecords) {
        item(key = "取錄資料") {
            // A null sourceRow is left out. References that come back null are dropped, and
            // repeated references are shown only once, in first-seen order.
            WorkspaceCard {
                Text(
                    "取錄及校方公布參考",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                (listOfNotNull(sourceRow) + extraSources)
                    .mapNotNull { pathwayReference(it, catalog) }
                    .distinct()
                    .forEach { Text(it) }
            }
        }
    }

    if (officialSources.isNotEmpty()) {
        item(key = "資料來源") {
            WorkspaceCard {
                Text("官方資料來源", style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
                officialSources.forEach { source ->
                    TextButton(onClick = remember(context, source) { { openCourseLink(context, source, failedState) } }) {
                        // The label falls back from title to institution, and then to a generic
                        // label when both are empty.
                        Text(nativeText(source, "title").ifEmpty { nativeText(source, "institution").ifEmpty { "開啟官方資料" } })
                    }
                }
                // Every link shares failedState, so a failure on any one link shows this single
                // message under all of them.
                if (failedState.value) {
                    Text("暫時未能開啟瀏覽器。", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }

    // An empty applicationTool hides the whole tools card. Otherwise the value is passed into the
    // card.
    if (applicationTool.isNotEmpty()) {
        item(key = "申請工具") {
            WorkspaceCard { applicationToolsCard(row, onApplyTap, applyLabel, onShareTap, pathwayIndex, onHelpTap, course, onCompareTap, applicationTool, compact) }
        }
    }
}
