/*
 * Click handler that removes one course from the comparison by assigning a new list that lacks the
 * first entry equal to it.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal class EntryRemoveFromComparisonAction(
    private val entry: NativePathwayCourse,
    private val comparison: MutableState<List<NativePathwayCourse>>,
) : () -> Unit {
    override fun invoke() {
        comparison.value -= entry
    }
}
