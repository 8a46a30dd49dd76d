/*
 * Click handler that shows an already built comparison entry in the detail view, clearing any
 * comparison notice first.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal class EntryCompareDetailAction(
    private val entry: NativePathwayCourse,
    private val compareNotice: MutableState<String?>,
    private val detail: MutableState<NativePathwayCourse?>,
) : () -> Unit {
    override fun invoke() {
        compareNotice.value = null
        detail.value = entry
    }
}
