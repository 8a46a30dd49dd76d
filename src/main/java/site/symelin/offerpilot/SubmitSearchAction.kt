/*
 * Wraps submitSearch as a no-argument callback. The focus manager, course scroll, search text
 * states and page are bound once, so it can be passed wherever a () -> Unit handler is expected.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class SubmitSearchAction(
    private val focus: FocusManager,
    private val courseScroll: LazyGridState,
    private val searchField: MutableState<String>,
    private val search: MutableState<String>,
    private val page: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        submitSearch(focus, courseScroll, searchField, search, page)
    }
}
