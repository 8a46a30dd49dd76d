/*
 * An immutable course record that DemoChoices looks up by id through StarterData.coursesById.
 */
package site.symelin.offerpilot

internal data class DemoCourse(
    val id: String,
    val title: String,
    val subject: String,
    val reason: String,
    val studyFocus: String,
)
