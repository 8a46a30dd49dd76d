/*
 * Checks the simulation report, renders it to PDF on a background dispatcher and hands the result
 * to the preview state, named by the exam date.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun exportSimulationPdf(
    access: PremiumAccess,
    view: SimulationView,
    exam: JSONObject,
    subjects: List<JSONObject>,
    language: AppLanguage,
    copy: AppTextCatalog,
    pdfPreview: MutableState<NativeAnalysisReport?>
) {
    // If this throws, no PDF is built and the preview state keeps its old value.
    verifySimulationReport(access, view)
    val pdf = withContext(Dispatchers.Default) { simulationPdf(view, subjects, access.cycle, language, copy) }
    pdfPreview.value = NativeAnalysisReport(pdf, "OfferPilot-成績模擬-${pText(exam, "exam_date")}.pdf")
}
