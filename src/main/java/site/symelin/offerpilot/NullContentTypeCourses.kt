/*
 * Content-type function that returns null for every course, giving all courses the same null type.
 */
package site.symelin.offerpilot

private object NullContentTypeCourses : Function1<WorkspaceCourse, Nothing?> {
    override fun invoke(course: WorkspaceCourse): Nothing? {
        return null
    }
}
