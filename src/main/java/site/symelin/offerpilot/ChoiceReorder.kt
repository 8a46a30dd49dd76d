/*
 * Hosts a reorderable lazy list. ChoiceReorderList owns the shared ChoiceReorderState and
 * LazyListState, installs the drag gesture and runs an edge-autoscroll loop for the active drag.
 * Items and the overlay read reorder.drag to draw the dimmed source, the drop marker and the
 * floating label. rememberUpdatedState wrappers let the pointerInput block, keyed only on
 * listState and haptic, see current rows, the enabled flag and the callback without restarting.
 * sourceAt hit-tests header coordinates stored in reorder.headers to map a pointer to a row index.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Returns null for no rows or a pointer outside [first.top, last.bottom). Otherwise it picks the
 * row containing the pointer (top inclusive, bottom exclusive), or in a gap the row with the
 * nearest edge. Example: rows 0..100 and 110..200 with pointer 104 give distances 4 and 6, so the
 * first row's position wins; ties go to the earlier row.
 */
internal fun workspaceChoiceDropPosition(rows: List<ChoiceDropRow>, pointer: Float): Int? {
    if (rows.isEmpty() || pointer < rows.first().top || pointer >= rows.last().bottom) return null
    rows.firstOrNull { pointer in it.top.toFloat()..<it.bottom.toFloat() }?.let { return it.position }
    return rows.minByOrNull { row -> maxOf(row.top - pointer, pointer - row.bottom, 0f) }?.position
}

@Composable
internal fun ChoiceReorderList(
    rows: List<ChoiceReorderRow>,
    enabled: Boolean,
    positionLabel: (Int) -> String,
    onMove: (Int, Int) -> Unit,
    maxWidth: Dp = 680.dp,
    content: LazyListScope.(ChoiceReorderState) -> Unit,
) {
    val listState = rememberLazyListState()
    val reorder = remember { ChoiceReorderState() }
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val currentRows = rememberUpdatedState(rows)
    // A single row cannot be reordered, so gestures are refused when there are fewer than two.
    val canReorder = rememberUpdatedState(enabled && rows.size > 1)
    val moveChoice = rememberUpdatedState(onMove)
    val listCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val drag = reorder.drag

    // Scrolls the list while the dragged choice is held near the top or bottom edge.
    LaunchedEffect(drag, density) {
        if (drag == null) return@LaunchedEffect
        val edge = with(density) { 80.dp.toPx() }
        val maxPixelsPerSecond = with(density) { 720.dp.toPx() }
        // The first frame only sets the time base; the check after it covers a drag that ended or
        // was replaced while suspended.
        var previous = withFrameNanos { it }
        if (reorder.drag !== drag) return@LaunchedEffect
        var frame = withFrameNanos { it }
        while (true) {
            // Frame gaps are capped at 32 ms, so a 100 ms stall scrolls as if 32 ms passed instead
            // of jumping.
            val elapsedSeconds = (frame - previous).coerceAtMost(32_000_000L).toFloat() / 1_000_000_000f
            val viewport = listState.layoutInfo.viewportSize
            val viewportHeight = viewport.height.toFloat()
            // Caps each zone at a third of the viewport so the top and bottom zones never overlap.
            // For example, a 180 px viewport with an 80 dp edge of 160 px uses 60 px.
            val activeEdge = edge.coerceAtMost(viewportHeight / 3f)
            val pointer = drag.pointer
            // Speed scales with depth into the zone, from 0 to 1. For example, with activeEdge 160
            // and pointer.y 40 the value is -(120/160) = -0.75, scrolling up at three quarters of
            // full speed.
            val velocity =
                if (
                    drag.moved
                    && activeEdge > 0f
                    && pointer.y in 0f..<viewportHeight
                    && pointer.x in 0f..<viewport.width.toFloat()
                ) {
                    when {
                        pointer.y < activeEdge -> -((activeEdge - pointer.y) / activeEdge)
                        pointer.y > viewportHeight - activeEdge ->
                            (pointer.y - (viewportHeight - activeEdge)) / activeEdge
                        else -> 0f
                    }
                } else {
                    0f
                }
            if (velocity != 0f) {
                // With 720 dp at 1440 px/s, 0.75 speed and a 16 ms frame, about 17 px is
                // requested. The target is recomputed only if scrollBy consumed some, so content
                // moved under a stationary pointer.
                val consumed = listState.scrollBy(velocity * maxPixelsPerSecond * elapsedSeconds)
                if (consumed != 0f) drag.updateTarget(listState.layoutInfo, pointer)
            }
            previous = frame
            if (reorder.drag !== drag) return@LaunchedEffect
            frame = withFrameNanos { it }
        }
    }

    WorkspaceList(
        listState,
        Modifier
            .onGloballyPositioned { listCoordinates.value = it }
            .pointerInput(listState, haptic) {
                awaitEachGesture {
                    choiceDragGesture(
                        reorder = reorder,
                        haptic = haptic,
                        listState = listState,
                        canReorder = canReorder,
                        listCoordinates = listCoordinates,
                        currentRows = currentRows,
                        moveChoice = moveChoice,
                    )
                }
            },
        !reorder.inProgress,
        maxWidth,
        {
            // The overlay exists only while a drag is active and is bound to that drag instance.
            if (drag != null) {
                ChoiceDragFeedback(
                    drag = drag,
                    viewportHeight = { listState.layoutInfo.viewportSize.height },
                    positionLabel = positionLabel,
                )
            }
        },
    ) { content(reorder) }
}

/**
 * Returns null when reordering is off or the list is detached. Otherwise it returns the first row
 * whose header is attached, whose title is non-null and whose bounds contain the pointer, so
 * untitled rows can never be dragged.
 */
internal fun sourceAt(
    canReorder: State<Boolean>,
    listCoordinates: MutableState<LayoutCoordinates?>,
    currentRows: State<List<ChoiceReorderRow>>,
    reorder: ChoiceReorderState,
    pointer: Offset,
): Int? {
    if (!canReorder.value) return null
    val coordinates = listCoordinates.value?.takeIf(LayoutCoordinates::isAttached) ?: return null
    return currentRows.value.indices.firstOrNull { index ->
        val row = currentRows.value[index]
        val coordinate = reorder.headers[row.key]
            ?.takeIf { it.isAttached && row.title != null }
            ?: return@firstOrNull false
        // Converts the header origin into list-local space, the same space as the pointer
        // positions from the list's pointerInput.
        val origin = coordinates.localPositionOf(coordinate, Offset.Zero)
        pointer.x in origin.x..<origin.x + coordinate.size.width
            && pointer.y in origin.y..<origin.y + coordinate.size.height
    }
}

@Composable
internal fun ChoiceReorderItem(
    reorder: ChoiceReorderState,
    index: Int,
    content: @Composable () -> Unit,
) {
    val dragging = reorder.drag
    val shape = RoundedCornerShape(20.dp)
    val color = MaterialTheme.colorScheme.primary
    // The destination row gets a border and the source row is dimmed. When both are the same row,
    // only the dimming applies.
    val isDropTarget = dragging != null && dragging.destination == index && dragging.source != index
    val itemModifier =
        if (isDropTarget) {
            Modifier.border(width = 2.dp, color = color, shape = shape)
        } else if (dragging != null && dragging.source == index) {
            Modifier.alpha(0.42f)
        } else {
            Modifier
        }
    Box(modifier = Modifier.fillMaxWidth().then(itemModifier)) {
        content()
        if (isDropTarget && dragging != null) {
            HorizontalDivider(
                modifier = Modifier
                    .align(if (index < dragging.source) Alignment.TopCenter else Alignment.BottomCenter)
                    .padding(horizontal = 20.dp),
                thickness = 4.dp,
                color = color,
            )
        }
    }
}

@Composable
internal fun ChoiceReorderGrip(enabled: Boolean) {
    val color = MaterialTheme.colorScheme.onSurfaceVariant
        .copy(alpha = if (enabled) 1f else 0.38f)
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier.size(48.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(20.dp)) {
                listOf(7.dp, 13.dp).forEach { x ->
                    listOf(4.dp, 10.dp, 16.dp).forEach { y ->
                        drawCircle(
                            color = color,
                            radius = 1.55.dp.toPx(),
                            center = Offset(x.toPx(), y.toPx()),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChoiceDragFeedback(
    drag: ChoiceDrag,
    viewportHeight: () -> Int,
    positionLabel: (Int) -> String,
) {
    // Zero until the first onSizeChanged, so the first placement treats the bubble as having no
    // height.
    val feedbackHeight = remember { mutableIntStateOf(0) }
    val contentOffset = with(LocalDensity.current) { 22.dp.roundToPx() }
    Surface(
        modifier = Modifier
            .offset {
                // Places the bubble above the pointer by its height plus a 22 dp gap, or below the
                // pointer if that would go above 0, then clamps it inside the viewport. For
                // example, with a gap of 22 and a height of 60, pointer 100 gives 18 and pointer
                // 50 gives 72.
                val pointerY = drag.pointer.y.roundToInt()
                val aboveY = pointerY - feedbackHeight.intValue - contentOffset
                val y = if (aboveY >= 0) aboveY else pointerY + contentOffset
                IntOffset(
                    x = 0,
                    y = y.coerceIn(
                        minimumValue = 0,
                        maximumValue = (viewportHeight() - feedbackHeight.intValue).coerceAtLeast(0),
                    ),
                )
            }
            .padding(horizontal = 20.dp)
            .widthIn(max = 440.dp)
            .onSizeChanged { feedbackHeight.intValue = it.height }
            .clearAndSetSemantics {},
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                drag.rows[drag.source].title.orEmpty(),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows the drop label for the destination only when it differs from the source, and
            // the plain drag prompt otherwise.
            Text(
                drag.destination?.takeIf { it != drag.source }
                    ?.let { stringResource(R.string.choice_reorder_drop, positionLabel(it)) }
                    ?: stringResource(R.string.choice_reorder_drag),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
