/*
 * Turns a long press on a row header into a drag gesture. The row under the first touch is
 * resolved with sourceAt and resolved again after the long press, so the same pointer must still
 * be on the same row key. The drag is then published in reorder.drag, where the list's autoscroll
 * and the feedback overlay read it, and every Initial-pass change of that pointer is fed into it.
 * On release, moveChoice runs only if the drag moved to a different destination, reordering is
 * still allowed and the row keys match the drag's snapshot. reorder.drag is cleared in finally, so
 * a cancelled gesture also ends the drag.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

internal suspend fun AwaitPointerEventScope.choiceDragGesture(
    reorder: ChoiceReorderState,
    haptic: HapticFeedback,
    listState: LazyListState,
    canReorder: State<Boolean>,
    listCoordinates: MutableState<LayoutCoordinates?>,
    currentRows: State<List<ChoiceReorderRow>>,
    moveChoice: State<(Int, Int) -> Unit>,
) {
    val down = awaitFirstDown()
    val downKey = sourceAt(
        canReorder = canReorder,
        listCoordinates = listCoordinates,
        currentRows = currentRows,
        reorder = reorder,
        pointer = down.position,
    )?.let { index -> currentRows.value[index].key }
        ?: return
    // Null means the pointer lifted or moved too far before the long-press timeout, so no drag
    // starts.
    val longPress = awaitLongPressOrCancellation(down.id) ?: return
    val source = sourceAt(
        canReorder = canReorder,
        listCoordinates = listCoordinates,
        currentRows = currentRows,
        reorder = reorder,
        pointer = longPress.position,
    )
        ?: return
    // For example, if the press began on key "a" at index 2 and index 2 now holds "b", the gesture
    // is dropped.
    if (longPress.id != down.id || currentRows.value[source].key != downKey) return

    val drag = ChoiceDrag(
        source = source,
        rows = currentRows.value,
        start = longPress.position,
    )
    reorder.drag = drag
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    try {
        while (true) {
            // Reading in the Initial pass and consuming each change gives this handler the pointer
            // before descendants, which then see it already consumed.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // A second finger, or an event with no changes, ends the drag without a move.
            val change = event.changes.singleOrNull() ?: break
            if (change.id != down.id || change.isConsumed) break
            change.consume()
            drag.updateTarget(listState.layoutInfo, change.position)
            if (!change.pressed) {
                val target = drag.destination
                // source and target are indices into drag.rows, so they are applied only if the
                // live keys still match that snapshot.
                if (
                    drag.moved
                    && target != null
                    && target != source
                    && canReorder.value
                    && currentRows.value.map(ChoiceReorderRow::key) ==
                    drag.rows.map(ChoiceReorderRow::key)
                ) {
                    moveChoice.value(source, target)
                }
                break
            }
        }
    } finally {
        reorder.drag = null
    }
}
