/*
 * Renders one saved-note row. The index picks a note, and the note's key finds a course through
 * courseByKey. Whether that key is in the current unavailable and comparison collections sets two
 * flags. The flags and the shared state go to LiveSavedCoursesCardContent inside a WorkspaceCard.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Every row shares the same MutableState holders. onOpenCourseTool may be null, while
 * onOpenCalendar is non-null.
 */
internal class LiveSavedNotesItem(
    private val items: List<FavoriteNote>,
    private val current: SavedCourses,
    private val courseByKey: Map<String, WorkspaceCourse>,
    private val noteDraft: MutableState<String>,
    private val editing: MutableState<FavoriteNote?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val account: NativeAccount,
    private val api: NativeApi,
    private val token: String,
    private val saved: MutableState<SavedCourses>,
    private val sourceCourse: MutableState<WorkspaceCourse?>,
    private val onSessionExpired: () -> Unit,
    private val onOpenCourseTool: ((String, String) -> Unit)?,
    private val onOpenCalendar: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Throws if index lies outside items.
        val note = items[index]
        val course = describeLiveSavedCourse(courseByKey, note.key)
        // Both flags come from the current snapshot given at construction, not from saved.value.
        // They reflect that snapshot until a new instance is built.
        val unavailable = current.unavailable.contains(note.key)
        val inComparison = current.comparison.contains(note.key)
        WorkspaceCard {
            LiveSavedCoursesCardContent(
                course = course,
                unavailable = unavailable,
                favorite = note,
                noteDraft = noteDraft,
                editing = editing,
                included = inComparison,
                busy = busy,
                message = message,
                error = error,
                scope = scope,
                account = account,
                api = api,
                token = token,
                saved = saved,
                sourceCourse = sourceCourse,
                onSessionExpired = onSessionExpired,
                current = current,
                onOpenCourseTool = onOpenCourseTool,
                onOpenCalendar = onOpenCalendar
            )
        }
    }
}
