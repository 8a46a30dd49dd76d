/*
 * Draws one grid cell: it takes the course JSON at the grid index and passes it to
 * PathwayCourseItem, along with a remembered click action built from the group, the sources and
 * the two shared mutable states.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class PathwayGridItem(
    private val items: List<JSONObject>,
    private val group: JSONObject,
    private val sources: List<JSONObject>,
    private val compareNoticeState: MutableState<String?>,
    private val detailState: MutableState<NativePathwayCourse?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val course = items[index]
        // The click action is rebuilt only when the course, group or sources change.
        val onClick = remember(course, group, sources) {
            GroupCourseSelectAction(course, group, sources, compareNoticeState, detailState)
        }
        PathwayCourseItem(course, onClick)
    }
}
