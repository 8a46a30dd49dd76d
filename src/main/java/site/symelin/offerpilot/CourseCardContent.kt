/*
 * Fills a saved course's card column with its label, title and action buttons. A notice replaces
 * the analysis when the course is unavailable, retired or has no eligibility data. The buttons sit
 * in a FlowRow, so they wrap onto more lines when the width is narrow. The removal button hands
 * every shared state holder, the scope and the credentials to removeSavedCourse.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SavedCourseCardContent(
    course: WorkspaceCourse,
    current: SavedCourses,
    onOpenCalendar: (String, String) -> Unit,
    sourceCourse: MutableState<WorkspaceCourse?>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    scope: CoroutineScope,
    account: NativeAccount,
    api: NativeApi,
    token: String,
    saved: MutableState<SavedCourses>,
    editing: MutableState<FavoriteNote?>,
    noteDraft: MutableState<String>,
    onSessionExpired: () -> Unit
) {
    Text(course.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    WorkspaceHeading(course.title)
    // Unavailable or retired courses, and courses without eligibility data, have no personal analysis.
    if (course.key in current.unavailable || course.retired || course.row?.optJSONObject("eligibility") == null) {
        WorkspaceMessage("目前沒有這門課程的個人分析可供比較。")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only the unavailable set hides this button, so a retired course that is not in that set
        // still offers it.
        if (course.key !in current.unavailable) {
            TextButton(onClick = { onOpenCalendar(course.key, course.title) }) { Text("加入行事曆") }
        }
        if (comparisonSources(course.row).isNotEmpty()) {
            // Only stores this course in the caller-owned sourceCourse state; nothing is fetched
            // here.
            TextButton(onClick = { sourceCourse.value = course }) { Text("查看來源") }
        }
        // Disabled whenever busy is true, so taps are ignored during any operation that holds that
        // flag.
        TextButton(
            onClick = {
                removeSavedCourse(current, course, scope, busy, message, error, account, api, token, onSessionExpired, saved, editing, noteDraft, sourceCourse)
            },
            enabled = !busy.value
        ) { Text("移除") }
    }
}
