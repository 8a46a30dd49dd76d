/*
 * Adapts an item-based span function to the grid's index-based form. The span for an index is span
 * applied to the scope and items[index].
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class NativePathwaysGridSpanLambda70Inner(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
