package site.symelin.offerpilot

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

// Part of the native results helpers: builds the historical cut-off comparison for a course
// and the list of band B course reasons shown to the user.
 
private fun courseHistory(course: ResultCourse, copy: AppTextCatalog): NativeCourseFact {
    // Without a row the placeholder is returned even when the Band B candidate carries its own
    // comparison.
    val row = course.row
        ?: return NativeCourseFact("往年取錄差距", "暫無可比較分數")
    // The Band B comparison wins over the row's own data, but only when year, score and median are
    // all present; otherwise it falls through.
    val bandBfacts = course.bandBCandidate?.optJSONObject("comparison")
    bandBfacts?.let {
        val year = nativeText(it, "cohortYear")
        val value = courseNumber(it, "calculatedScore")
        val reference = courseNumber(it, "officialMedian")
        if (year.isNotEmpty() && value != null && reference != null) {
            return historicalGap(
                year,
                nativeText(it, "formulaYear"),
                "中位數",
                value,
                reference,
                copy
            )
        }
    }
    val direct = row.optJSONObject("comparison")
    // Row comparison figures are used only when flagged as on the unified table basis.
    if (direct?.optBoolean("unified_table_basis") == true) {
        val year = nativeText(direct, "cohort_year")
        val formulaYear = nativeText(direct, "formula_year")
        val value = courseNumber(direct, "calculated_score")
        // The badge picks the preferred quartile; median, lower and upper quartile follow as
        // fallbacks, and the first with a numeric value wins.
        val category = when (course.badge) {
            "衝" ->
                "lower_quartile" to "下四分位數"
            "保" ->
                "upper_quartile" to "上四分位數"
            else ->
                "median" to "中位數"
        }
        // When the benchmark is inferred, its value replaces the table figure under the inferred
        // upper quartile label, and a missing value yields no gap.
        val reference = course.benchmark?.optBoolean("inferred") == true
        val comparison = listOf(
            category,
            "median" to "中位數",
            "lower_quartile" to "下四分位數",
            "upper_quartile" to "上四分位數"
        ).firstNotNullOfOrNull { (field, label) ->
            courseNumber(direct, field)?.let { label to it }
        }
        val adjusted = if (reference) {
            course.benchmark?.let { benchmark ->
                courseNumber(benchmark, "value")?.let { "推算上四分位數" to it }
            }
        } else {
            comparison
        }
        if (year.isNotEmpty() && value != null && adjusted != null) {
            return historicalGap(
                year,
                formulaYear,
                adjusted.first,
                value,
                adjusted.second,
                copy,
                reference
            )
        }
    }
    // History is ordered newest first by cohort_year; a missing year reads as 0 and sorts last.
    // The first available entry with a numeric metric is shown, using only its first such metric.
    val latest = nativeObjects(row.optJSONArray("history"))
        .sortedWith { first, second ->
            compareValues(
                second.optInt("cohort_year"),
                first.optInt("cohort_year")
            )
        }
        .firstNotNullOfOrNull { item ->
            if (nativeText(item, "score_status") != "available") {
                return@firstNotNullOfOrNull null
            }
            val metric = nativeObjects(item.optJSONArray("metrics"))
                .firstOrNull { courseNumber(it, "value") != null }
                ?: return@firstNotNullOfOrNull null
            val year = nativeText(item, "cohort_year")
            val value = courseNumber(metric, "value")?.let(::courseNumberText)
            if (year.isEmpty() || value == null) {
                return@firstNotNullOfOrNull null
            }
            NativeCourseFact(
                copy.format("{0} 年取錄資料", year),
                copy.translate(nativeText(metric, "label")) + " " + value,
                "未能同口徑比較"
            )
        }
    return latest ?: NativeCourseFact("往年取錄差距", "暫無可比較分數")
}

private fun historicalGap(
    year: String,
    formulaYear: String,
    metric: String,
    student: BigDecimal,
    reference: BigDecimal,
    copy: AppTextCatalog,
    inferred: Boolean = false
): NativeCourseFact {
    // Rounding to 6 places before signum makes gaps under 0.0000005 count as equal; 23.4 minus
    // 22.1 gives 1.300000, reported as above.
    val gap = student.subtract(reference).setScale(6, RoundingMode.HALF_UP)
    val value = when (gap.signum()) {
        1 ->
            copy.format("高於{0} {1} 分", metric, courseNumberText(gap))
        -1 ->
            copy.format("低於{0} {1} 分", metric, courseNumberText(gap.abs()))
        else ->
            copy.format("與{0}相同", metric)
    }
    val detail = copy.format(
        if (inferred) {
            "推算值 · 同口徑 {0} 分"
        } else {
            "同口徑 {0} 分"
        },
        courseNumberText(student)
    ) +
        if (
            formulaYear.isNotEmpty() &&
            formulaYear != year
        ) {
            " " + copy.format(
                "· {0} 年公式",
                formulaYear
            )
        } else {
            ""
        }
    return NativeCourseFact(
        copy.format("{0} 年取錄差距", year),
        value,
        detail
    )
}

private fun bandBCourseReasons(
    candidate: JSONObject?,
    copy: AppTextCatalog,
    english: Boolean
): List<String> {
    // With no candidate there are no reasons, not even the fixed notes.
    if (candidate == null) {
        return emptyList()
    }
    val comparison = candidate.optJSONObject("comparison")
    val history = candidate.optJSONObject("history")
    return (
        listOfNotNull(
            comparison?.let { nativeText(it, "scoreBasis") },
            history?.takeIf {
                nativeText(it, "selectedYear").isNotEmpty() &&
                    nativeText(it, "nonA").isNotEmpty() &&
                    nativeText(it, "total").isNotEmpty()
            }?.let {
                copy.format(
                    "{0} 年主輪取錄共 {1} 人，其中 Band B 至 E 有 {2} 人。",
                    nativeText(it, "selectedYear"),
                    nativeText(it, "total"),
                    nativeText(it, "nonA")
                )
            },
            "以近期主輪 Band B 至 E 佔比高於 15% 和同口徑官方中位數配對，用於補充 Band A 選擇。",
            nativeObjects(candidate.optJSONArray("policyClaims"))
                .let { claims ->
                    when {
                        // Explicit Band B support takes precedence over a reviewed-no-restriction
                        // claim, which takes precedence over any other claim.
                        claims.any {
                            it.optBoolean(
                                "explicitOrdinaryBandBSupport"
                            )
                        } ->
                            "官方普通收生資料列明涵蓋 Band B。組別優先及其他要求請按課程規則核對。"
                        claims.any {
                            nativeText(it, "claimClass") ==
                                "reviewed_no_explicit_band_restriction"
                        } ->
                            "已查閱的現行普通收生政策未見明確組別限制。"
                        claims.isNotEmpty() ->
                            "已核對當屆普通收生組別規則，詳見官方來源。"
                        else ->
                            ""
                    }
                }
                .takeIf(String::isNotEmpty),
            nativeStrings(candidate.optJSONArray("priorityCautions"))
                .takeIf { it.isNotEmpty() }?.let {
                    "部分面試、計分獎勵或甄選安排可能優先考慮 Band A。"
                },
            "請按實際就讀意願排列。歷史分數及組別統計僅供規劃參考。"
        ) + nativeObjects(history?.optJSONArray("counts")).mapNotNull {
            // Count entries without a year are dropped; a missing band count reads 未公布. These
            // lines follow the fixed reasons, and empty strings are filtered out at the end.
            val year = nativeText(it, "year").takeIf(String::isNotBlank) ?: return@mapNotNull null
            val counts = it.optJSONObject("bandCounts")
            copy.format(
                "{0} 年主輪：{1}",
                year,
                listOf("A", "B", "C", "D", "E").joinToString(
                    if (english) ", " else "、"
                ) { band ->
                    copy.format(
                        "Band {0} {1} 人",
                        band,
                        counts?.let { nativeText(it, band) }
                            .orEmpty()
                            .ifBlank { "未公布" }
                    )
                }
            )
        }
    ).filter(String::isNotEmpty)
}
