/*
 * Renders one lazy-grid cell: items[index] goes to NativeResultCard with a remembered callback
 * that stores a string in detailKey.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CourseGridItem(
    private val items: List<ResultCourse>,
    private val detailKey: MutableState<String>,
) {
    @Composable
    @Suppress("FunctionName")
    fun LazyGridItemScope.Content(index: Int) {
        // An index outside items throws, so the grid's item count must equal items.size.
        val course = items[index]
        val onClick = remember(detailKey) { DetailKeySetterCourse(detailKey) }
        NativeResultCard(course, onClick)
    }
}
