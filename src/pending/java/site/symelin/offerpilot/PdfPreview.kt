package site.symelin.offerpilot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state: assigning any field recomposes its readers.
 */
private class PdfPreview {
    var page by mutableStateOf<RenderedPdfPage?>(null)
    var count by mutableIntStateOf(0)
    var failed by mutableStateOf(false)
}
