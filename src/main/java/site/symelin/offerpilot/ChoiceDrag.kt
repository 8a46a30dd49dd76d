/*
 * Tracks a single drag over a lazy list of reorder rows. Each updateTarget call records the
 * pointer and recomputes the position where a drop would land. pointer and destination are Compose
 * state, so their readers recompose when they change.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

internal class ChoiceDrag internal constructor(
    val source: Int,
    val rows: List<ChoiceReorderRow>,
    start: Offset,
) {
    /**
     * Row key to index in rows, used to match visible list items back to positions.
     */
    private val positions = rows.mapIndexed { index, row -> row.key to index }.toMap()
    var pointer by mutableStateOf(start)
        private set
    /**
     * Becomes true the first time the pointer changes and never resets.
     */
    var moved = false
        private set
    var destination by mutableStateOf<Int?>(source)
        private set

    fun updateTarget(layout: LazyListLayoutInfo, position: Offset) {
        if (pointer != position) moved = true
        pointer = position
        if (
            position.x < 0f || position.x >= layout.viewportSize.width ||
            position.y < 0f || position.y >= layout.viewportSize.height
        ) {
            // A pointer outside the viewport means no drop target.
            destination = null
            return
        }
        val rows = layout.visibleItemsInfo.mapNotNull { item ->
            positions[item.key]?.let { position -> ChoiceDropRow(position, item.offset, item.offset + item.size) }
        }
        // The pointer y is shifted by viewportStartOffset before it is compared with item offset
        // ranges.
        destination = workspaceChoiceDropPosition(rows, position.y + layout.viewportStartOffset)
    }
}
