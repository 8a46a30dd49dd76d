package site.symelin.offerpilot

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import org.json.JSONObject

suspend fun verifySimulationReport(access: PremiumAccess, view: SimulationView) {
    val response = access.get(mapOf("exam_id" to pText(view.exam, "id")))
    verifySimulation(response, access)
    val freshLock = response.optJSONObject("lock")
    // The report is valid only if the lock id, its keys and the selected exam id all still match
    // the open view. Otherwise it fails with 409.
    if (
        freshLock?.let { pText(it, "id") } != pText(view.lock, "id") ||
        freshLock?.let(::simulationKeys) != simulationKeys(view.lock) ||
        response.optJSONObject("selected_exam")?.let { pText(it, "id") } != pText(view.exam, "id")
    ) {
        throw PremiumFailure(409, "已確認課程已更新，請重新開啟本次模擬。")
    }
}

private fun mockSubjectResult(subject: JSONObject, scores: JSONObject?, copy: AppTextCatalog): String {
    val key = pText(subject, "key")
    // A subject with no score, or with no scores at all, is passed to grade as -1.
    val grade = scores?.optInt(key, -1) ?: -1
    return "${copy.translate(pText(subject, "label"))} ${copy.translate(grade(grade))}"
}

fun simulationPdf(
    view: SimulationView,
    subjects: List<JSONObject>,
    cycle: String,
    language: AppLanguage,
    copy: AppTextCatalog,
): ByteArray {
    val blocks = mutableListOf<Pair<String, Boolean>>()
    blocks += copy.translate("OfferPilot 成績模擬") to true
    blocks += "${pText(view.exam, "name")} · ${pText(view.exam, "exam_date")}" to false
    blocks += copy.translate("本次模擬成績") to true
    val scores = view.exam.optJSONObject("scores")
    subjects.forEach { subject -> blocks += mockSubjectResult(subject, scores, copy) to false }
    view.results.forEach { result ->
        blocks += courseDisplayName(result.course, language, copy, pCourseName(result.course)) to true
        blocks += pCourseMeta(result.course, language, copy) to false
        result.summary(cycle, copy).forEach { blocks += it to false }
        blocks += result.recommendation(cycle, copy) to false
        result.improvements(copy).forEach { blocks += copy.format("本方案需提升 {0}", it) to false }
        val maintained = result.maintained(copy)
        maintained.forEach { blocks += copy.format("本方案可維持 {0}", it) to false }
        if (maintained.isNotEmpty()) {
            blocks += copy.translate("「可維持」只適用於這個完整組合。") to false
        }
        result.notes(copy).forEach { blocks += it to false }
        result.sourceLinks(copy).forEach { source ->
            blocks += "${source.first}\n${source.second}" to false
        }
    }

    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(34, 69, 102)
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = 18f
        textLocale = language.locale
    }
    val bodyPaint = TextPaint(titlePaint).apply {
        color = Color.rgb(20, 41, 61)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        textSize = 11f
    }
    val document = PdfDocument()
    try {
        var pageNumber = 1
        var page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber++).create())
        var cursor = 42

        fun finishPage() {
            document.finishPage(page)
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber++).create())
            cursor = 42
        }

        // Blank blocks are dropped, so they get no gap after them either.
        blocks.filter { it.first.isNotBlank() }.forEach { (text, heading) ->
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, if (heading) titlePaint else bodyPaint, 511)
                .setLineSpacing(3f, 1f)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .build()
            // A heading that would end within 30 of the 800 limit moves to a new page, so it stays
            // with the text after it.
            if (heading && cursor + layout.height + 30 > 800) finishPage()
            var line = 0
            // Draw as many whole lines as fit on the page, then continue with the rest on a new page.
            while (line < layout.lineCount) {
                val start = layout.getLineTop(line)
                var end = line
                // Count the following lines whose bottoms still fit above y 800, measured from
                // this line's top, so only whole lines are drawn on this page.
                while (end < layout.lineCount && cursor + layout.getLineBottom(end) - start <= 800) end++
                if (end == line) {
                    finishPage()
                    continue
                }
                val slice = layout.getLineBottom(end - 1) - start
                page.canvas.save()
                page.canvas.clipRect(42, cursor, 553, cursor + slice)
                // Shift the layout so line `start` lands at the cursor: with cursor 700 and start
                // 120, the shift is 580. The clip keeps lines above and below the slice off this
                // page.
                page.canvas.translate(42f, (cursor - start).toFloat())
                layout.draw(page.canvas)
                page.canvas.restore()
                cursor += slice
                if (end < layout.lineCount) {
                    finishPage()
                }
                line = end
            }
            cursor += if (heading) 10 else 6
        }
        document.finishPage(page)
        return ByteArrayOutputStream().use { output ->
            document.writeTo(output)
            output.toByteArray()
        }
    } finally {
        document.close()
    }
}
