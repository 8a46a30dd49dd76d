package site.symelin.offerpilot

import org.json.JSONObject

/**
 * When built by reportPdf, bytes always begin with "%PDF-".
 */
class NativeAnalysisReport(val bytes: ByteArray, val filename: String) {
    /**
     * The engine's report: its PDF is the bytes. Its script suggests no file name, and an empty one
     * makes the report screen offer its own localised default. Only the PDF is read by the screens.
     */
    internal constructor(
        languageTag: String,
        specimen: JSONObject,
        assets: JSONObject,
        pdf: ByteArray,
        images: List<NativeReportPage>,
    ) : this(pdf, "")
}

/** One rendered phone page of the engine's report. */
internal class NativeReportPage(val pngBase64: String, val height: Int)
