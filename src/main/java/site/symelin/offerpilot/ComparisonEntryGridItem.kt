/*
 * Renders one comparison-grid cell by casting the item at the index to NativePathwayCourse and
 * drawing EntryContent inside a WorkspaceCard. The language, text catalog and shared notice,
 * detail and comparison states are forwarded to it.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ComparisonEntryGridItem(private val items: List<Any?>, private val language: AppLanguage, private val copy: AppTextCatalog, private val compareNotice: MutableState<String?>, private val detail: MutableState<NativePathwayCourse?>, private val comparison: MutableState<List<NativePathwayCourse>>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index] as NativePathwayCourse
            WorkspaceCard {
                // EntryContent returns a function that is then applied to the card's own receiver
                // scope.
                EntryContent(
                    entry = item,
                    language = language,
                    copy = copy,
                    compareNotice = compareNotice,
                    detail = detail,
                    comparison = comparison,
                )(this)
            }
    }
}
