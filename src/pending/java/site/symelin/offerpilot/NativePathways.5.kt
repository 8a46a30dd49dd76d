package site.symelin.offerpilot

import androidx.compose.runtime.Composable
import org.json.JSONObject

private val pathwayCoreLabels: Map<String, String> = mapOf(
    "chinese" to "中文",
    "english" to "英文",
    "math" to "數學",
)

// Admission comparison kinds that are scored on actual admission figures rather than published references.
private val pathwayActualMetrics: Set<String> = setOf(
    "actual_minimum",
    "actual_lower_quartile",
    "actual_median",
    "actual_average",
)

@Composable
internal fun PathwayCourseItem(row: JSONObject, onDetails: () -> Unit) {
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    val facts = PathwayCourseFacts(row, copy)
    val title = courseDisplayName(row, language, copy, nativeCourseName(row))
    val metadata = pathwayCourseMetadata(row, language, copy)
    // The requirement fact is always first in PathwayCourseFacts, so this never sees an empty
    // list.
    val requirementFact = facts.first()
    // Matched by label text, so this string must stay equal to the label set in
    // PathwayCourseFacts.
    val admissionFact = facts.firstOrNull { it.label == "我的對應分數" }
    val historyFact = facts.lastOrNull()
    CompactCourseCard(
        title,
        metadata,
        primary = requirementFact,
        secondary = admissionFact,
        tertiary = if (facts.size > 1) historyFact else null,
        onClick = onDetails,
    )
}

private fun pathwayCourseMetadata(row: JSONObject, language: AppLanguage, copy: AppTextCatalog): String =
    listOf(
        courseInstitutionName(
            row,
            language,
            copy,
            row.nativeText("institution"),
        ),
        row.nativeText("programme_code"),
    ).filter { it.isNotEmpty() }.joinToString(" · ")

private fun pathwayRequirementFact(row: JSONObject, copy: AppTextCatalog): NativeCourseFact {
    val requirements = row.optJSONObject("requirements")
    val entryYear = requirements?.nativeText("entry_year").orEmpty()
    val title = when (entryYear) {
        "2027" -> "2027 年入學要求"
        "" -> "入學要求"
        else -> "$entryYear 年入學要求參考"
    }
    val clauses = nativeObjects(requirements?.optJSONArray("clauses"))
    val coreClauses = clauses.mapNotNull { clause ->
        val label = pathwayCoreLabels[clause.nativeText("subject")] ?: return@mapNotNull null
        // Grades outside 1..7 are dropped. Grades 6 and 7 are rendered below as 5* and 5**.
        val grade = clause.courseNumber("min_grade")?.toInt()?.takeIf { it in 1..7 }
            ?: return@mapNotNull null
        if (clause.nativeText("op") != "subject") return@mapNotNull null
        val readable = when (grade) {
            6 -> "5*"
            7 -> "5**"
            else -> grade.toString()
        }
        "$label $readable 級"
    }
    val status = row.optJSONObject("evaluation")?.nativeText("status").orEmpty()
    val reqStatus = requirements?.nativeText("status")
    val body = coreClauses.takeIf { it.isNotEmpty() }
        ?.joinToString(" · ") { copy.translate(it) }
        ?: clauses.firstOrNull()?.nativeText("label")?.takeIf { it.isNotBlank() }
        ?: if (entryYear.isNotEmpty() && reqStatus == "complete") "查看院校要求" else "課程要求待核對"
    // When core clauses are shown, any other clause is left out. Otherwise the body shows at most
    // the first clause, so a second clause is left out.
    val more = if (coreClauses.isNotEmpty()) clauses.size > coreClauses.size else clauses.size > 1
    val yearNote = when {
        entryYear.isNotEmpty() && entryYear != "2027" -> "2027 年要求待確認"
        reqStatus == "partial" && clauses.isNotEmpty() -> "部分要求待核對"
        else -> ""
    }
    // An eligible status is given no note only for 2027 entry. For other or unknown years the note
    // still shows.
    val statusNote = if (status == "eligible" && entryYear != "2027") "" else pathwayRequirements[status].orEmpty()
    val moreNote = if (more) "其餘條件見詳情" else ""
    val evidence = listOf(statusNote, yearNote, moreNote)
        .filter { it.isNotBlank() }
        .joinToString(" · ") { copy.translate(it) }
    return NativeCourseFact(title, body, evidence)
}

internal fun PathwayCourseFacts(row: JSONObject, copy: AppTextCatalog): List<NativeCourseFact> {
    val compare = row.optJSONObject("admission_comparison")
    // Without a comparison, the history fact falls back to the first browse reference and the
    // student fact is omitted.
    val reference = compare ?: nativeObjects(row.optJSONArray("browse_admission_references")).firstOrNull()
    val studentFact = compare?.let { admission ->
        val minimum = admission.courseNumber("student_total")
        val minimumBound = admission.courseNumber("student_total_lower_bound")
        val year = admission.nativeText("year")
        val source = when {
            admission.nativeText("kind") in pathwayActualMetrics -> "$year 年取錄計分口徑"
            year.isNotEmpty() -> "按 $year 年公布參考計分"
            else -> "按已核對的院校口徑"
        }
        when {
            // With no admits, the exact total is ignored and only the lower bound, if present, is
            // shown.
            minimum != null && admission.nativeText("status") != "no_admits" -> NativeCourseFact(
                "我的對應分數",
                "${courseNumberText(minimum)} 分",
                source,
            )
            minimumBound != null -> NativeCourseFact(
                "我的對應分數",
                "至少 ${courseNumberText(minimumBound)} 分",
                source,
            )
            else -> null
        }
    }
    return listOfNotNull(
        pathwayRequirementFact(row, copy),
        studentFact,
        pathwayHistoryFact(reference, copy),
    )
}
