/*
 * Composable card body for one course in the comparison. It prints the display name, the
 * institution and one label-value line for each fact from PathwayCourseFacts. It then hands a
 * FlowRow to EntryButtonsContent for the details and remove buttons. compareNotice, detail and
 * comparison are passed straight through, so those buttons write to the same state objects the
 * caller supplied.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
internal class EntryContent(
    private val entry: NativePathwayCourse,
    private val language: AppLanguage,
    private val copy: AppTextCatalog,
    private val compareNotice: MutableState<String?>,
    private val detail: MutableState<NativePathwayCourse?>,
    private val comparison: MutableState<List<NativePathwayCourse>>,
) {
    @Composable
    operator fun invoke(workspaceCard: ColumnScope) {
          Text(
            courseDisplayName(entry.row, language, copy, entry.row.nativeCourseName()),
            style = MaterialTheme.typography.titleMedium,
            localize = false,
          )
          Text(courseInstitutionName(entry.row, language, copy, nativeText(entry.row, "institution")), localize = false)
          for (item in PathwayCourseFacts(entry.row, copy)) {
            // The label and value are each translated through the catalog and joined by an
            // ideographic full-width space.
            Text("${copy.translate(item.label)}　${copy.translate(item.value)}", localize = false)
          }
          FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = { EntryButtonsContent(entry, compareNotice, detail, comparison)(this) },
          )
    }
}
