/*
 * Composable that draws the two actions for one course in the comparison list. One button opens
 * the course's details and the other removes it from the comparison. The caller passes in its
 * FlowRowScope, so the buttons wrap with that row's spacing.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@OptIn(ExperimentalLayoutApi::class)
internal class EntryButtonsContent(
    private val entry: NativePathwayCourse,
    private val compareNotice: MutableState<String?>,
    private val detail: MutableState<NativePathwayCourse?>,
    private val comparison: MutableState<List<NativePathwayCourse>>,
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
          // Only entry is a key, so the same action object is reused across recompositions until
          // the course changes.
          val compareDetailAction = remember<EntryCompareDetailAction>(entry) {
            EntryCompareDetailAction(entry, compareNotice, detail)
          }
          TextButton(onClick = compareDetailAction) { Text(AppTextKey.CompareDetails) }
          val removeFromComparisonAction = remember<EntryRemoveFromComparisonAction>(entry) {
            EntryRemoveFromComparisonAction(entry, comparison)
          }
          TextButton(onClick = removeFromComparisonAction) { Text("移除") }
    }
}
