/*
 * Renders one saved-course row. The index picks a course from items, and SavedCourseCardContent
 * draws that course inside a WorkspaceCard. The class has no logic of its own; it carries the
 * shared screen state into each card.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * One instance serves every row, so each card gets the same MutableState holders and sees writes
 * made by any other card.
 */
internal class LiveSavedCoursesItem(
    private val items: List<WorkspaceCourse>,
    private val current: SavedCourses,
    private val onOpenCalendar: (String, String) -> Unit,
    private val sourceCourse: MutableState<WorkspaceCourse?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val account: NativeAccount,
    private val api: NativeApi,
    private val token: String,
    private val saved: MutableState<SavedCourses>,
    private val editing: MutableState<FavoriteNote?>,
    private val noteDraft: MutableState<String>,
    private val onSessionExpired: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must size the list from this same list.
        val course = items[index]
        WorkspaceCard {
            SavedCourseCardContent(
                course = course,
                current = current,
                onOpenCalendar = onOpenCalendar,
                sourceCourse = sourceCourse,
                busy = busy,
                message = message,
                error = error,
                scope = scope,
                account = account,
                api = api,
                token = token,
                saved = saved,
                editing = editing,
                noteDraft = noteDraft,
                onSessionExpired = onSessionExpired
            )
        }
    }
}
