/*
 * Renders one lazy-grid cell from raw JSON rows. Each row is wrapped in a ResultCourse and shown
 * by NativeResultCard with a callback that stores a string in detailKey.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class JsonRowGridItem(
    private val items: List<JSONObject>,
    private val detailKey: MutableState<String>,
) {
    @Composable
    @Suppress("FunctionName")
    fun LazyGridItemScope.Content(index: Int) {
        val json = items[index]
        // Not remembered, so a new ResultCourse is built from the JSON on every recomposition of
        // this cell.
        val course = ResultCourse(json)
        val onClick = remember(detailKey) { DetailKeySetterRow(detailKey) }
        NativeResultCard(course, onClick)
    }
}
