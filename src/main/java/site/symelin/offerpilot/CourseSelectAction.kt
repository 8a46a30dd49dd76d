/*
 * Click handler that opens a course's detail view: it clears any comparison notice first, then
 * builds a NativePathwayCourse from the row, channel and sources.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CourseSelectAction(
    private val row: JSONObject,
    private val channel: String,
    private val sources: List<JSONObject>,
    private val compareNotice: MutableState<String?>,
    private val detail: MutableState<NativePathwayCourse?>,
) : () -> Unit {
    override fun invoke() {
        compareNotice.value = null
        detail.value = NativePathwayCourse(row, channel, sources)
    }
}
