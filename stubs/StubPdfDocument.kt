/*
 * Stands in for android.graphics.pdf.PdfDocument's native writer, which Robolectric lacks (its
 * natives come back as no-ops, so startPage fails on a null canvas). This Robolectric shadow
 * (registered in src/test/resources/robolectric.properties) gives each page a raster canvas over
 * a bitmap of the page's size (native graphics draw into it as a device would) and hands the
 * finished pages to PDFBox, one image page each, when the document is written.
 */
package site.symelin.offerpilot.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class StubPdfDocument {
    private val finished = mutableListOf<Bitmap>()

    @Implementation
    fun nativeCreateDocument(): Long = documents.incrementAndGet()

    @Implementation
    fun nativeFinishPage(document: Long) {
        finished += pages.remove(document)!!
    }

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            finished.forEach { bitmap ->
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) image.setRGB(x, y, bitmap.getPixel(x, y))
                val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use {
                    it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, page.mediaBox.width, page.mediaBox.height)
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    fun nativeClose(document: Long) {
        finished.clear()
    }

    companion object {
        private val documents = java.util.concurrent.atomic.AtomicLong()
        private val pages = java.util.concurrent.ConcurrentHashMap<Long, Bitmap>()

        /** A white page; the canvas it returns is owned by the PdfCanvas, which releases it when the page ends. */
        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            pages[document] = bitmap
            return ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, bitmap.nativeInstance))
        }
    }
}
