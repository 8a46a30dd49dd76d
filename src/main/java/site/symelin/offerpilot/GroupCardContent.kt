/*
 * Composable card body for one course group, showing its localized title and catalogue count. A
 * button runs ResetBrowseAction with this group and name. The card itself only reads the group; it
 * passes the scroll state and all browse states to that action untouched.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class GroupCardContent(
    private val name: String,
    private val copy: AppTextCatalog,
    private val group: JSONObject,
    private val block: MutableState<String?>,
    private val blockTitle: MutableState<String>,
    private val page: MutableIntState,
    private val level: MutableState<String>,
    private val subject: MutableState<String>,
    private val searchField: MutableState<String>,
    private val search: MutableState<String>,
    private val courseScroll: LazyGridState,
) {
    @Composable
    operator fun invoke(workspaceCard: ColumnScope) {
          Text(pathwayLocalizedTitle(name, copy), style = MaterialTheme.typography.titleMedium, localize = false)
          // optInt yields 0 when catalogue_count is missing or not numeric, so such a group shows
          // a count of 0.
          Text("${group.optInt("catalogue_count")} 個課程")
          // Every input is a key, so a fresh action is built whenever any of them differs from the
          // previous composition.
          val resetAction = remember<ResetBrowseAction>(
            group, name, courseScroll, block, blockTitle,
            page, level, subject, searchField, search
          ) {
            ResetBrowseAction(group, name, courseScroll, block, blockTitle,
            page, level, subject, searchField, search)
          }
          TextButton(onClick = resetAction) { Text("查看課程") }
    }
}
