/*
 * Launches a coroutine in scope that jumps the list, without animation, to the item after from.
 * The function returns before the scroll happens.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun LazyListState.scrollToNextItem(scope: CoroutineScope, from: Int) {
    scope.launch { scrollToItem(from + 1) }
}
