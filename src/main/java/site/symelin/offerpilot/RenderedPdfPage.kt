package site.symelin.offerpilot

import android.graphics.Bitmap

/**
 * Ties each rendered bitmap to its page index.
 */
private data class RenderedPdfPage(val index: Int, val bitmap: Bitmap)
