/*
 * Click handler that drops one course from the comparison. It passes the remaining keys to
 * liveSavedCompare together with a confirmation message.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RemoveFromComparisonAction(
    private val current: SavedCourses,
    private val course: WorkspaceCourse,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val account: NativeAccount,
    private val api: NativeApi,
    private val token: String,
    private val onSessionExpired: () -> Unit,
    private val saved: MutableState<SavedCourses>,
    private val editing: MutableState<FavoriteNote?>,
    private val noteDraft: MutableState<String>,
    private val sourceCourse: MutableState<WorkspaceCourse?>
) : () -> Unit {
    /**
     * The new list is current.comparison without course.key. It is computed from the snapshot
     * captured when the handler was built, so changes to saved made later are not seen here. If
     * the key is absent, the list goes through unchanged.
     */
    override fun invoke(): Unit = liveSavedCompare(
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
        sourceCourse,
        current.comparison - course.key,
        "已移出比較。"
    )
}
