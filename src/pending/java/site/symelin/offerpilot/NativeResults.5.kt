package site.symelin.offerpilot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

private val resultRequiredLevel = Regex("須達第(\\d+)級")
private val currentCourseScore = Regex("(\\d{4}) 課程公式分 (\\d+(?:\\.\\d+)?)")
/**
 * Matches a number with an optional "至" upper bound and an optional full-width bracketed suffix.
 */
private val numericScoreDisplay = Regex("\\d+(?:\\.\\d+)?(?:至\\d+(?:\\.\\d+)?)?(?:（[^）]+）)?")

@Composable
private fun NativeResultCard(course: ResultCourse, openDetail: (String) -> Unit) {
    val row = course.row
    // Without a row, shows the badge and reasons, or a default message when there are no reasons.
    if (row == null) {
        NativeFactsCard(course.badge, course.reasons.ifEmpty { listOf("暫未有符合條件的推薦。") })
        return
    }
    val copy = LocalAppCopy.current
    val english = LocalAppLanguage.current == AppLanguage.English
    val name = resultCourseName(row, copy, english)
    val metadata = resultMetadata(row, copy)
    val badge = course.badge.ifBlank { row.optJSONObject("lifecycle")?.let { nativeText(it, "label") }.orEmpty() }
    val requirement = courseRequirement(row, copy)
    val score = courseScore(row, course.bandBCandidate, copy)
    val history = courseHistory(course, copy)
    // Keyed on row and openDetail so the click lambda stays the same across recompositions until
    // either changes.
    val openCourse = remember(row, openDetail) { { openDetail(nativeText(row, "key")) } }
    CompactCourseCard(
        title = name,
        metadata = metadata,
        verdict = badge,
        requirement = requirement,
        score = score,
        history = history,
        onClick = openCourse
    )
}

// In English, falls back to the row's English name when the catalog has no translation.
private fun resultCourseName(row: JSONObject, copy: AppTextCatalog, english: Boolean): String {
    val rawName = nativeCourseName(row)
    val translatedName = copy.translate(rawName)
    return if (english && translatedName == rawName) {
        nativeText(row, "englishName").ifBlank { rawName }
    } else {
        translatedName
    }
}

private fun resultMetadata(row: JSONObject, copy: AppTextCatalog): String =
    listOf(
        nativeText(row, "code").ifEmpty { nativeText(row, "programmeCode") },
        nativeText(row, "universityName").ifEmpty { nativeText(row, "university") }
            .ifEmpty { nativeText(row, "institution") },
        nativeText(row, "category")
    )
        .filter(String::isNotEmpty)
        .map(copy::translate)
        .joinToString(" · ")

private fun courseRequirement(row: JSONObject, copy: AppTextCatalog): NativeCourseFact {
    val eligibility = row.optJSONObject("eligibility")
    val checks = nativeObjects(eligibility?.optJSONArray("checks"))
    // Follows the order of resultCoreSubjects; a subject with no matching check whose detail gives
    // a level is left out.
    val coreLevels = resultCoreSubjects.mapNotNull { (code, label) ->
        checks.firstNotNullOfOrNull { check ->
            val level = resultRequiredLevel.find(nativeText(check, "detail"))
            if (code == nativeText(check, "label") && level != null) {
                copy.format("{0} {1} 級", label, level.groupValues[1])
            } else {
                null
            }
        }
    }
    val unmet = when (eligibility?.let { nativeText(it, "status") }) {
        "unmet" -> "部分學術要求未達"
        "review" -> "部分科目或資格待核對"
        else -> ""
    }
    // Without core subject levels, fall back to the listed minimum requirement or a generic hint.
    val minimum = coreLevels.joinToString(" · ").ifEmpty {
        val facts = row.optJSONObject("admissionFacts")
        nativeObjects(facts?.optJSONArray("requirements"))
            .firstOrNull { nativeText(it, "kind") == "minimum" && nativeText(it, "text").isNotBlank() }
            ?.let { nativeText(it, "label").takeIf(String::isNotBlank) }
            ?.let { copy.format("詳情列有{0}", it) }
            ?: if (row.optJSONObject("institutionFacts") != null) {
                "查看院校及課程要求"
            } else {
                "課程要求待核對"
            }
    }
    // The elective note appears only alongside listed core levels.
    val optional = if (coreLevels.isNotEmpty() &&
        checks.any { nativeText(it, "label").startsWith("指定") }
    ) {
        "另有指定選修要求"
    } else {
        ""
    }
    val status = listOf(unmet, optional)
        .filter(String::isNotEmpty)
        .map(copy::translate)
        .joinToString(" · ")
    return NativeCourseFact("官方入學要求", minimum, status)
}

private fun courseScore(
    row: JSONObject,
    bandBCandidate: JSONObject?,
    copy: AppTextCatalog
): NativeCourseFact {
    // Tries the sources in order: the current formula's display, the parsed current score text,
    // the row's numeric display, then the band B calculated score.
    val formula = row.optJSONObject("currentFormula")
    if (formula != null) {
        val display = nativeText(formula, "scoreDisplay")
        if (display.isNotBlank()) {
            return NativeCourseFact(
                "我的公式分",
                copy.translate(display),
                copy.format("{0} 年課程公式", nativeText(formula, "year"))
            )
        }
    }
    val currentText = nativeText(row, "currentScoreText")
    // matchEntire needs the whole text to match, e.g. "2024 課程公式分 23.5" gives the score "23.5" and
    // the year "2024"; the score is shown untranslated.
    currentCourseScore.matchEntire(currentText)?.let { match ->
        return NativeCourseFact(
            "我的公式分",
            match.groupValues[2],
            copy.format("{0} 年課程公式", match.groupValues[1])
        )
    }
    val scoreDisplay = nativeText(row, "scoreDisplay")
    val formulaLabel = nativeText(row, "formulaLabel")
    // Only numeric displays such as "23.5" or "20至25.5（…）" count as a score, and only when a
    // formula label exists to caption them.
    if (scoreDisplay.matches(numericScoreDisplay) && formulaLabel.isNotEmpty()) {
        return NativeCourseFact(
            "我的公式分",
            copy.translate(scoreDisplay),
            copy.translate(formulaLabel)
        )
    }
    val comparison = bandBCandidate?.optJSONObject("comparison")
    val calculated = comparison?.let { courseNumber(it, "calculatedScore") }
    if (calculated != null) {
        return NativeCourseFact(
            "我的公式分",
            courseNumberText(calculated),
            copy.format("{0} 年公式", nativeText(comparison, "formulaYear"))
        )
    }
    // Keeps the "pending check" wording when the current score text says so; otherwise the score
    // is marked as not calculable.
    return NativeCourseFact(
        "我的公式分",
        if (currentText.contains("待核對")) "待核對" else "暫未能計算"
    )
}
