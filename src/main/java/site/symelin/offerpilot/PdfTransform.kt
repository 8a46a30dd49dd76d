package site.symelin.offerpilot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

private data class PdfTransform(
    val zoom: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    fun zoomTo(
        requested: Float,
        anchor: Offset = Offset.Zero,
        pan: Offset = Offset.Zero,
    ): PdfTransform {
        val next = requested.coerceIn(1f, 4f)
        if (next == 1f) return PdfTransform()
        // Keeps the anchor point still. Zooming 1→2 at anchor (100,0) from a zero offset gives
        // (-100,0).
        return PdfTransform(
            zoom = next,
            offset = anchor + (offset - anchor) * (next / zoom) + pan,
        )
    }

    fun clamped(page: Size, viewport: Size): PdfTransform {
        // The limit is half the overflow: a 1000-wide page at 2x in an 800 viewport allows ±600.
        val maxX = ((page.width * zoom - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((page.height * zoom - viewport.height) / 2f).coerceAtLeast(0f)
        return copy(
            offset = Offset(
                offset.x.coerceIn(-maxX, maxX),
                offset.y.coerceIn(-maxY, maxY),
            ),
        )
    }
}
