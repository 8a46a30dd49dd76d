/*
 * Renders one lazy-list row per index: a check labelled with the entry's value. It is checked when
 * the subject key is in the draft's elective keys or scores.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ScoreFieldItem(
    private val items: List<Map.Entry<String, String>>,
    private val draft: PlanningDraft,
    private val onChange: (PlanningDraft) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (subject, label) = items[index]
        val checked = subject in draft.electiveKeys || subject in draft.scores
        // Keyed on all three inputs, so any new draft gets a listener that copies from it, not
        // from a stale one.
        val checkListener = remember(onChange, draft, subject) {
            SubjectCheckListener(onChange, draft, subject)
        }
        PlanningCheck(label, checked, onCheckedChange = checkListener)
    }
}
