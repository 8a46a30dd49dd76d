/*
 * Renders one browse-grid cell. The row at the index is cast to a JSON object and given a source
 * channel. It is then passed to PathwayCourseItem with a remembered click action that receives the
 * shared compare-notice and detail states.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

internal class BrowseCourseGridItem(private val items: List<Any?>, private val sources: List<JSONObject>, private val result: JSONObject?, private val compareNotice: MutableState<String?>, private val detail: MutableState<NativePathwayCourse?>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A row that is not a JSONObject throws ClassCastException here.
        val item = items[index] as JSONObject
            // Falls back to the result's channel when the row has no browse channel
            val sourceChannel = item.nativeText("browse_channel").ifEmpty { result?.nativeText("channel") ?: "" }
            // Keyed on row, channel and sources, so the action is rebuilt only when one of them
            // changes.
            val onClick = remember(item, sourceChannel, sources) {
                CourseSelectAction(
                    row = item,
                    channel = sourceChannel,
                    sources = sources,
                    compareNotice = compareNotice,
                    detail = detail,
                )
            }
            PathwayCourseItem(item, onClick)
    }
}
