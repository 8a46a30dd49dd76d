package site.symelin.offerpilot

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private fun pageGestureHandler(
    transform: MutableState<PdfTransform>,
    pageSize: Size,
    viewport: Size,
    center: Offset,
): PointerInputEventHandler = {
    detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
        val current = transform.value.clamped(pageSize, viewport)
        transform.value = current.zoomTo(
            current.zoom * zoom,
            centroid - center,
            pan,
        ).clamped(pageSize, viewport)
    }
}
