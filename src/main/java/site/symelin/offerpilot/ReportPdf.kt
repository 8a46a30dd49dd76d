/*
 * Produces the report PDF by driving the JavaScript isolate: it optionally binds a locale
 * catalogue, loads a font for annual-cycle accounts, adds pathway data when the release supports
 * it, then runs the report script and decodes its base64 output, which must begin with the PDF
 * header.
 */
package site.symelin.offerpilot

import android.util.Base64
import androidx.javascriptengine.JavaScriptIsolate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the report in the isolate, binding the report locale first when a catalogue is given, and returns
 * the PDF bytes plus the exported filename.
 */
internal suspend fun NativeAnalysisEngine.reportPdf(
    catalogue: String?,
    languageTag: String,
    account: NativeAccount,
    snapshot: JSONObject,
    comparisonCodes: List<String>,
    isolate: JavaScriptIsolate,
    release: NativeAnalysisEngine.Release,
): NativeAnalysisReport {
    if (catalogue != null) {
        NativeAnalysisEngine.eval(isolate, asset("native-analysis/report-locale.js"))
        // The trailing '' makes the binding script's completion value an empty string.
        NativeAnalysisEngine.eval(
            isolate,
            "nativeBindReportLocale(" +
                JSONObject.quote(languageTag) + ", " + NativeAnalysisEngine.parseJson(asset(catalogue)) +
                "); ''",
        )
    }
    if (account.cycle == NativeAnalysisEngine.AnnualCycle) loadReportFont(account, isolate, languageTag)
    val pathwayReport = if (release.hasPathwayRenderer) pathways(account, snapshot) else null
    // Chaining JSON.stringify turns the report's result into a string, and a missing pathway
    // report is passed as JS null.
    val result = JSONObject(
        NativeAnalysisEngine.eval(
            isolate,
            "nativeAnalysisReport(${pathwayReport ?: "null"}, ${JSONArray(comparisonCodes)})" +
                ".then(JSON.stringify)",
        ),
    )
    val bytes = Base64.decode(result.getString("base64"), Base64.NO_WRAP)
    val pdfMagic = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2d)  // "%PDF-"
    // A result shorter than five bytes also fails this comparison, since take(5) then yields fewer
    // bytes.
    if (!bytes.take(5).toByteArray().contentEquals(pdfMagic)) NativeAnalysisEngine.analysisUnavailable()
    fetchSnapshot(account, snapshot)
    return NativeAnalysisReport(bytes, result.getString("filename"))
}
