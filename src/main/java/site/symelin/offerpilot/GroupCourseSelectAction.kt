/*
 * Click handler that opens a course from a group listing. It clears any comparison notice, then
 * shows the row, using the channel read from the group when clicked.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupCourseSelectAction(
    private val row: JSONObject,
    private val group: JSONObject,
    private val sources: List<JSONObject>,
    private val compareNotice: MutableState<String?>,
    private val detail: MutableState<NativePathwayCourse?>,
) : () -> Unit {
    override fun invoke() {
        compareNotice.value = null
        detail.value = NativePathwayCourse(row, nativeText(group, "channel"), sources)
    }
}
