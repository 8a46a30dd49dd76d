/*
 * Click handler that passes the course scroll, every browse filter state, the group's key and the
 * group name to resetBrowse.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ResetBrowseAction(
    private val group: JSONObject,
    private val name: String,
    private val courseScroll: LazyGridState,
    private val block: MutableState<String?>,
    private val blockTitle: MutableState<String>,
    private val page: MutableIntState,
    private val level: MutableState<String>,
    private val subject: MutableState<String>,
    private val searchField: MutableState<String>,
    private val search: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The key is read from the group on each click rather than stored, so changes to the JSON
        // object after construction are seen.
        resetBrowse(
            courseScroll,
            block,
            blockTitle,
            page,
            level,
            subject,
            searchField,
            search,
            nativeText(group, "key"),
            name,
        )
    }
}
