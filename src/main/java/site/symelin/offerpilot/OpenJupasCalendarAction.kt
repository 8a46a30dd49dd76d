/*
 * Click handler that opens the calendar for this course's key under "JUPAS".
 */
package site.symelin.offerpilot

internal class OpenJupasCalendarAction(
    private val onOpenCalendar: (String, String) -> Unit,
    private val course: WorkspaceCourse
) : () -> Unit {
    override fun invoke(): Unit = onOpenCalendar(course.key, "JUPAS")
}
