/*
 * Applies a checkbox toggle by passing a modified copy of the draft to onChange.
 */
package site.symelin.offerpilot

internal class SubjectCheckListener(
    private val onChange: (PlanningDraft) -> Unit,
    private val draft: PlanningDraft,
    private val subject: String,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Checking adds only the elective key. Unchecking also drops any score already recorded
        // for the subject.
        if (checked) {
            onChange(draft.copy(electiveKeys = draft.electiveKeys + subject))
        } else {
            onChange(
                draft.copy(
                    scores = draft.scores - subject,
                    electiveKeys = draft.electiveKeys - subject,
                ),
            )
        }
    }
}
