/*
 * Click handler that stores its course in the shared sourceCourse holder, replacing any earlier
 * value.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal class SetSourceCourseAction(
    private val course: WorkspaceCourse,
    private val sourceCourse: MutableState<WorkspaceCourse?>
) : () -> Unit {
    override fun invoke() {
        sourceCourse.value = course
    }
}
