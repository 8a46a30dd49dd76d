/*
 * Renders one lazy-grid cell from a list of courses. The index picks a ResultCourse, which
 * NativeResultCard shows with a callback that writes a string into the shared detailKey state.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CourseCardGridItem(
    private val items: List<ResultCourse>,
    private val detailKey: MutableState<String>,
) {
    @Composable
    @Suppress("FunctionName")
    fun LazyGridItemScope.Content(index: Int) {
        val course = items[index]
        // Keyed on the state object, so the callback is rebuilt only when a different MutableState
        // is passed.
        val onClick = remember(detailKey) { DetailKeySetterCourseCard(detailKey) }
        NativeResultCard(course, onClick)
    }
}
