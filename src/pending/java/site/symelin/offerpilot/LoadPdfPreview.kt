package site.symelin.offerpilot

import android.content.Context
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.snapshotFlow
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

private suspend fun loadPdfPreview(
    context: Context?,
    report: NativeAnalysisReport,
    preview: PdfPreview,
    page: () -> Int,
    width: Int,
) {
    openReportPdf(context!!, report).use { renderer ->
        val pages = renderer.pageCount
        // Zero pages would make coerceIn(0, -1) throw, so an empty PDF fails here instead.
        if (pages <= 0) throw IOException("Empty report PDF")
        withContext(Dispatchers.Main) { preview.count = pages }
        // collectLatest cancels an unfinished render when the page index changes.
        snapshotFlow { page().coerceIn(0, pages - 1) }
            .collectLatest { index ->
                withContext(Dispatchers.Main) {
                    preview.failed = false
                    preview.page = null
                }
                try {
                    val rendered = RenderedPdfPage(
                        index,
                        renderReportPage(renderer, index, width),
                    )
                    withContext(Dispatchers.Main) { preview.page = rendered }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    withContext(Dispatchers.Main) { preview.failed = true }
                }
            }
    }
}
