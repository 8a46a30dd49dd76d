package site.symelin.offerpilot

/**
 * When built by reportPdf, bytes always begin with "%PDF-".
 */
class NativeAnalysisReport(val bytes: ByteArray, val filename: String)
