package site.symelin.offerpilot

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Detail screen for a course result: gathers the requirement, formula, history, reference and
// description lines per section, then hands them to the course detail list.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NativeCourseDetails(
    course: ResultCourse,
    row: JSONObject,
    onBack: () -> Unit,
    onChoice: (String) -> Unit,
    onFavorite: (String) -> Unit,
    onCompare: (String) -> Unit,
    onCalendar: (String) -> Unit,
    onInterview: (String) -> Unit,
) {
    val context = LocalContext.current
    val copy = LocalAppCopy.current
    val language = LocalAppLanguage.current
    val isEnglish = language == AppLanguage.English
    val id = nativeText(row, "key")
    // Falls back to programmeCode when code is empty. The calendar action uses this code, while
    // the other actions use id.
    val code = nativeText(row, "code").ifEmpty { nativeText(row, "programmeCode") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var sourcesExpanded by remember { mutableStateOf(false) }
    val sourceLinks = remember(course, row, copy) { resultSources(course, row, copy) }
    // Recomputed only when course, row or copy change, so translated lines follow copy.
    val sections = remember(course, row, copy) {
        val requirements = row.optJSONObject("requirements")
        val routing = row.optJSONObject("eligibility")
        // Inside this lambda, scope is the translated label prefix, not the coroutine scope. Each
        // line becomes, for example, "課程 · <line>", and band_a_only adds one extra line.
        val facts = listOf("admissionFacts" to "課程", "institutionFacts" to "院校")
            .flatMap { (key, scope) ->
                val fact = row.optJSONObject(key)
                (courseEvidenceLines(fact?.opt("requirements"), copy) +
                    if (fact?.optBoolean("band_a_only") == true) {
                        listOf("院校只考慮 Band A 志願。")
                    } else {
                        emptyList()
                    }).map { "${copy.translate(scope)} · ${copy.translate(it)}" }
            }
        // distinct removes lines that appear both in additionalLines and in the fact lines. When
        // nothing is left, the section falls back to courseRequirement.
        val requirementLines = (
            courseEvidenceLines(requirements?.opt("additionalLines"), copy) + facts
        ).distinct()
        val checkLines = (
            courseEvidenceLines(routing?.opt("checks"), copy) +
                courseEvidenceLines(requirements?.opt("checkLines"), copy) +
                courseEvidenceLines(requirements?.opt("advisoryLines"), copy)
            ).distinct()

        val comparison = row.optJSONObject("comparison")
        val current = row.optJSONObject("currentFormula")
        val formulaLines = listOf(
            nativeText(row, "currentScoreText").ifEmpty {
                current?.let { facts ->
                    nativeText(facts, "scoreDisplay").takeIf { it.isNotEmpty() }?.let { score ->
                        copy.format("{0} 課程公式分 {1}", nativeText(facts, "year"), copy.translate(score))
                    }
                }.orEmpty()
            },
            current?.let { facts ->
                nativeText(facts, "method").takeIf { it.isNotBlank() }?.let { method ->
                    copy.format("{0} 年課程公式 · {1}", nativeText(facts, "year"), method)
                }
            }.orEmpty(),
            nativeText(row, "formulaLabel"),
            nativeText(row, "formula"),
            comparison?.let { nativeText(it, "population") }.orEmpty(),
            comparison?.let { nativeText(it, "formula_text") }.orEmpty(),
        )
        val historyLines = listOf(nativeText(row, "historyText")) +
            course.references.map { reference ->
                listOfNotNull(
                    nativeText(reference, "label").takeIf { it.isNotEmpty() },
                    nativeText(reference, "value").takeIf { it.isNotEmpty() },
                ).joinToString(" · ") { copy.translate(it) }
            }
        val benchmarkLines = listOfNotNull(course.benchmark?.let { nativeText(it, "estimate_note") })
        val introduction = listOf("englishName", "description", "descriptionNote").map { nativeText(row, it) }
        val practical = listOf("admissionPlaces", "admissionFacts", "fee", "bandOutcomes", "lifecycle")
            .flatMap { nativeReadable(row.opt(it)) }
        // mapOf keeps insertion order, so this order is the on-screen section order. Blank lines
        // are dropped and sections left empty are removed, so only sections with content reach
        // categories.
        mapOf(
            "入學要求" to requirementLines.ifEmpty { listOf(courseRequirement(row, copy).value) },
            "計分方法" to formulaLines,
            "往年取錄" to (historyLines + benchmarkLines),
            "推薦依據" to course.reasons,
            "成績及資格核對" to checkLines,
            "課程介紹" to introduction,
            "課程及報考資料" to practical,
        )
            .mapValues { (_, values) -> values.filter(String::isNotBlank).distinct() }
            .filterValues(List<String>::isNotEmpty)
    }
    // The order here has to match the items emitted below: sections first, then sources, then
    // tools, each under the same condition that adds its item.
    val categories = sections.keys.toList() + listOfNotNull(
        "資料來源".takeIf { sourceLinks.isNotEmpty() },
        "申請工具".takeIf { id.isNotEmpty() },
    )
    NativeCourseDetailList(
        listState = listState,
    ) { stickyHeader { NativeCourseControls(categories, listState, Modifier.background(ZenLinePaperColor)) }
        // When confidence_final is absent, it defaults to whether the award text contains "高".
        item { NativeCourseHeader(course, row.optBoolean("confidence_final", course.award.contains("高")), if (isEnglish) course.programmeEn else nativeCourseDisplayName(row)) }
        item { NativeCourseHero(course, row, id, { onFavorite(id) }, { onCalendar(code) }, { onCompare(id) }) }
        sections.forEach { (title, lines) ->
            item(key = "section-$title") {
                NativeCourseSection(title, lines)
            }
        }
        if (sourceLinks.isNotEmpty()) item(key = "section-Sources") {
            NativeCourseSection(
                "資料來源",
                if (sourcesExpanded) sourceLinks.map { (label, url) -> "$label · $url" }
                else sourceLinks.take(1).map { (label, url) -> "$label · $url" },
                primaryAction = if (sourcesExpanded) "收起資料來源" else "顯示 ${sourceLinks.size} 項資料來源",
                onPrimary = { sourcesExpanded = !sourcesExpanded },
            )
        }
        // Shown only with a non-empty id, because every action here passes id.
        if (id.isNotEmpty()) item(key = "section-Application Tools") {
            NativeCourseSection(
                "申請工具",
                listOf("把課程加入選校、比較兩個志願，或用 AI 面試模擬回答具體課程問題。這些操作仍需個人資料與閘門授權。"),
                primaryAction = "加入選校規劃",
                onPrimary = { onChoice(id) },
                secondaryAction = "與另一個課程比較",
                onSecondary = { onCompare(id) },
                tertiaryAction = "模擬該課程面試",
                onTertiary = { onInterview(courseInterviewSeed(row)) },
            )
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}
