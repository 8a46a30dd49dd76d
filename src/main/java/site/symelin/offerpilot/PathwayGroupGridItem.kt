/*
 * Renders one pathway-group cell. The item at the index is cast to a JSON object, titled with
 * pathwayTitle and shown through GroupCardContent inside a WorkspaceCard. The class only holds
 * references. The block, block title, page, level, subject and search states, plus the course
 * grid's scroll state, are handed on to GroupCardContent as mutable holders.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class PathwayGroupGridItem(private val items: List<Any?>, private val copy: AppTextCatalog, private val block: MutableState<String?>, private val blockTitle: MutableState<String>, private val page: MutableIntState, private val level: MutableState<String>, private val subject: MutableState<String>, private val searchField: MutableState<String>, private val search: MutableState<String>, private val courseScroll: LazyGridState) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An item that is not a JSONObject throws ClassCastException here.
        val item = items[index] as JSONObject
            val title = pathwayTitle(item)
            WorkspaceCard {
                // GroupCardContent returns a function that is applied to the card's own receiver
                // scope.
                GroupCardContent(
                    name = title,
                    copy = copy,
                    group = item,
                    block = block,
                    blockTitle = blockTitle,
                    page = page,
                    level = level,
                    subject = subject,
                    searchField = searchField,
                    search = search,
                    courseScroll = courseScroll,
                )(this)
            }
    }
}
