/*
 * Jumps the list, without animation, to the item one position after the stored index.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyListState

class PathwayCourseScroll(
    private val listState: LazyListState,
    private val index: Int
) {
    suspend operator fun invoke() {
        listState.scrollToItem(index + 1)
    }
}
