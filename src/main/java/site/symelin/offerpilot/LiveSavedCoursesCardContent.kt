/*
 * Renders one saved-course card: the course label and title, notices for unavailable, retired or
 * pathway courses, the saved note, and a set of action buttons. Each click handler is an action
 * object built inside remember, keyed on the values it captures, so it is rebuilt only when one of
 * those inputs changes. The state holders belong to the caller; the card reads busy.value for
 * button enabling and passes the holders on to the actions, which update them. Every button except
 * the calendar one is disabled while busy.value is true.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.LiveSavedCoursesCardContent(
    course: WorkspaceCourse,
    unavailable: Boolean,
    favorite: FavoriteNote,
    noteDraft: MutableState<String>,
    editing: MutableState<FavoriteNote?>,
    included: Boolean,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    scope: CoroutineScope,
    account: NativeAccount,
    api: NativeApi,
    token: String,
    onSessionExpired: () -> Unit,
    saved: MutableState<SavedCourses>,
    sourceCourse: MutableState<WorkspaceCourse?>,
    current: SavedCourses,
    onOpenCourseTool: ((String, String) -> Unit)?,
    onOpenCalendar: (String, String) -> Unit
) {
    Text(
        text = course.label,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary
    )
    WorkspaceHeading(course.title)
    // A retired course gets the same notice as an unavailable one, but the saved note below is
    // still shown.
    if (unavailable || course.retired) {
        WorkspaceMessage(
            message = "目前未能提供這個課程的分析。已儲存的備註仍可查閱。"
        )
    }
    if (course.isPathway) {
        WorkspaceMessage(
            message = "其他升學路徑課程"
        )
    }
    // An empty note draws nothing; SelectionContainer lets the user select and copy the note text.
    if (favorite.text.isNotEmpty()) {
        SelectionContainer {
            Text(
                text = favorite.text,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Besides busy, this button also needs the course to be available, so retired courses can
    // still have notes edited. Its label depends on whether a note already exists.
    TextButton(
        onClick = remember(noteDraft, favorite, editing) {
            LiveSavedCoursesNoteDraftAction(favorite, noteDraft, editing)
        },
        enabled = !busy.value && !unavailable
    ) {
        Text(
            if (favorite.text.isEmpty()) {
                "儲存備註"
            } else {
                "編輯已儲存備註"
            }
        )
    }
    // Pathway courses cannot be compared, so the toggle is omitted for them.
    if (!course.isPathway) {
        // The enabled rule is one-sided: a course already included can always be removed when not
        // busy, even if it is unavailable or retired. Adding also needs an available, non-retired
        // course. For example, with four courses already compared, an excluded course's button is
        // disabled.
        TextButton(
            onClick = remember(
                included,
                busy,
                message,
                error,
                scope,
                account,
                api,
                token,
                saved,
                editing,
                noteDraft,
                sourceCourse,
                onSessionExpired,
                current,
                favorite
            ) {
                // Both included and current are captured, so both are remember keys; a stale
                // snapshot would be used if either were left out.
                LiveSavedCoursesCompareToggleAction(
                    included,
                    current,
                    favorite,
                    scope,
                    busy,
                    message,
                    error,
                    account,
                    api,
                    token,
                    onSessionExpired,
                    saved,
                    editing,
                    noteDraft,
                    sourceCourse
                )
            },
            // Adding is only allowed while fewer than four courses are being compared.
            enabled = !busy.value &&
                (included || !unavailable && !course.retired && current.comparison.size < 4)
        ) {
            Text(
                if (included) {
                    "移出比較"
                } else {
                    "加入比較"
                }
            )
        }
    }
    // The course tool opens only when the caller supplies a callback and the course is available,
    // not a pathway and not retired.
    if (!unavailable && !course.isPathway && !course.retired && onOpenCourseTool != null) {
        TextButton(
            onClick = remember(onOpenCourseTool, course) {
                LiveSavedCoursesOpenCourseToolAction(onOpenCourseTool, course)
            },
            enabled = !busy.value
        ) {
            Text("開啟課程工具")
        }
    }
    // This button has no enabled condition, so it stays clickable while another action is busy.
    if (!unavailable) {
        TextButton(
            onClick = remember(onOpenCalendar, course) {
                OpenJupasCalendarAction(onOpenCalendar, course)
            }
        ) {
            Text("查看日程")
        }
    }
    // Removal is offered for every course, including unavailable, retired and pathway ones, and is
    // blocked only while busy.
    TextButton(
        onClick = remember(
            busy,
            message,
            error,
            scope,
            account,
            api,
            token,
            saved,
            editing,
            noteDraft,
            sourceCourse,
            onSessionExpired,
            favorite
        ) {
            LiveSavedCoursesRemoveAction(
                favorite,
                editing,
                scope,
                busy,
                message,
                error,
                account,
                api,
                token,
                onSessionExpired,
                saved,
                noteDraft,
                sourceCourse
            )
        },
        enabled = !busy.value
    ) {
        Text("移除")
    }
}
