/*
 * Stands in for the PDF library behind android.graphics.pdf.PdfRenderer and its Page, which these
 * machines lack (Robolectric carries no pdfium): a Robolectric shadow of PdfProcessor, the class
 * every PdfRenderer and Page call is handed to. It opens the document with Apache PDFBox and copies
 * each rendered page's pixels into the app's Bitmap. Registered in robolectric.properties.
 */
package site.symelin.offerpilot.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class StubPdfRenderer {
    private var document: PDDocument? = null

    @Implementation
    fun __constructor__() = Unit

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // Read from the start without closing: the descriptor stays the renderer's.
        val channel = FileInputStream(input.fileDescriptor).channel.position(0)
        val bytes = ByteArray(channel.size().toInt()).also { channel.read(java.nio.ByteBuffer.wrap(it)) }
        document = try {
            Loader.loadPDF(bytes)
        } catch (error: IOException) {
            throw IOException("file not in PDF format or corrupted", error)
        }
    }

    @Implementation
    fun getNumPages(): Int = document!!.numberOfPages

    @Implementation
    fun getPageWidth(index: Int): Int = document!!.getPage(index).mediaBox.width.roundToInt()

    @Implementation
    fun getPageHeight(index: Int): Int = document!!.getPage(index).mediaBox.height.roundToInt()

    @Implementation
    fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forms: Boolean) {
        // The page fills the bitmap, as PdfRenderer draws it without a clip or transform.
        val page = PDFRenderer(document).renderImage(index, bitmap.width.toFloat() / getPageWidth(index))
        val fitted = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        fitted.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(page, 0, 0, bitmap.width, bitmap.height, null)
            dispose()
        }
        val pixels = fitted.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width)
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    @Implementation
    fun retainPage(index: Int) = Unit

    @Implementation
    fun releasePage(index: Int) = Unit

    @Implementation
    fun ensurePdfDestroyed() {
        document?.close()
        document = null
    }
}
