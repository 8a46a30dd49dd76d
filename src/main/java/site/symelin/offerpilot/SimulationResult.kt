/*
 * Wraps one course JSON and its simulation row, and turns the row's nested sections into
 * translated display lines. Each section getter falls back to an empty JSONObject, so the text
 * methods can read keys without null checks. The text methods map raw status or kind codes to
 * fixed phrases, then pass them through the AppTextCatalog with translate or format. Every
 * property is a getter over the row, so values are recomputed on each call rather than stored.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class SimulationResult(val course: JSONObject, val row: JSONObject) {
    /**
     * Each access builds a new empty object when "academic" is absent, so later lookups on it
     * return their defaults.
     */
    val academic: JSONObject get() = row.optJSONObject("academic") ?: JSONObject()
    val plan: JSONObject get() = row.optJSONObject("plan") ?: JSONObject()
    val reference: JSONObject get() = row.optJSONObject("reference") ?: JSONObject()
    val current: JSONObject get() = row.optJSONObject("current") ?: JSONObject()
    /**
     * Uses containsMatchIn, so the key only needs to contain a match anywhere, not match in full.
     */
    val jupas: Boolean get() = jupasSimulationKey.containsMatchIn(targetKey(row))
    /**
     * Falls back to the nested "target" object when the row gives no year. The result is empty if
     * both are empty or if target is missing.
     */
    val year: String get() = simulationYear(row)
        .ifEmpty { row.optJSONObject("target")?.let { simulationYear(it) }.orEmpty() }
    /**
     * Three-step fallback: the row's own simulation_mode, then the target's, then
     * simulationMode(row).
     */
    val mode: String get() = row.pText("simulation_mode")
        .ifEmpty { row.optJSONObject("target")?.pText("simulation_mode").orEmpty() }
        .ifEmpty { simulationMode(row) }
    val gradeScope: String get() = row.optJSONObject("rule_metadata")?.pText("simulation_grade_scope").orEmpty()

    /**
     * Walks the academic arrays in the fixed order checks, gaps, advisories, and a missing array
     * adds nothing. Plain strings are translated directly. Objects count only when pNote() is
     * non-empty. Blank results are dropped, and duplicates keep their first occurrence.
     */
    fun notes(copy: AppTextCatalog): List<String> = listOf("checks", "gaps", "advisories").flatMap { key ->
        val values = academic.optJSONArray(key) ?: return@flatMap emptyList<String>()
        (0 until values.length()).mapNotNull { index ->
            when (val value = values.opt(index)) {
                is String -> copy.translate(value)
                is JSONObject -> value.pNote().takeIf(String::isNotEmpty)?.let { note ->
                    val status = when (value.pText("status")) {
                        "met", "clear" -> "已達"
                        "blocked", "unmet" -> "未達"
                        "unknown", "review" -> "尚待核實"
                        "required" -> "必須核對"
                        else -> ""
                    }
                    // Unknown status codes give an empty prefix, so the note appears alone without
                    // the " · " separator.
                    if (status.isEmpty()) copy.translate(note) else "${copy.translate(status)} · ${copy.translate(note)}"
                }

                else -> null
            }
        }
    }.filter(String::isNotBlank).distinct()

    fun sourceLinks(copy: AppTextCatalog): List<Pair<String, String>> =
        (row.pRows("sources").map { source ->
            val kind = when (source.pText("kind")) {
                "offering" -> "開辦資料"
                "retirement" -> "停招資料"
                "programme" -> "課程資料"
                "formula" -> "計分公式"
                "history" -> "歷史參考"
                else -> "學術要求"
            }
            val year = source.pText("year", "explicit_year").ifEmpty { "年份待核實" }
            "${copy.translate(year)} ${copy.translate(kind)}" to source.pText("url")
        } +
        (copy.format("{0} 歷史參考", reference.pText("year")) to reference.pText("source_url")).let(::listOf))
        .filter { (_, url) -> url.startsWith("https://", ignoreCase = true) }
        .distinctBy(Pair<String, String>::second)

    /**
     * Returns up to four lines: title, course line, reference line and closeness. Empty lines are
     * filtered out, so closeness only shows when its conditions hold.
     */
    fun summary(cycle: String, copy: AppTextCatalog): List<String> {
        val scope = if (gradeScope.isNotEmpty()) "文憑試成績門檻" else "學術要求"
        val state = when (academic.pText("status")) {
            "met", "clear" -> if (jupas) "已符合基礎報考門檻" else "已達已核實要求"
            "blocked", "unmet" -> "未達已核實要求"
            else -> "尚待核實"
        }
        // JUPAS rows with no year use the cycle up to the first underscore; for example "abc_def"
        // gives "abc", and a cycle without '_' is used whole.
        val year = this.year.ifEmpty { if (jupas) cycle.substringBefore('_') else "年份待核實" }
        val titleParts = listOf(year, scope, state)
        // modeText is shown only for non-JUPAS rows, because JUPAS rows show the score line
        // instead.
        val modeText = when (mode) {
            "current" -> "當年模擬"
            "historical" -> copy.format("往年參考，{0} 年要求待確認", cycle.substringBefore('_'))
            else -> "要求待核實"
        }
        val courseLine = if (jupas) {
            val score = copy.translate(number(current.pNumber("score")))
            val formula = current.pText("formula_year").ifEmpty { "年份待核實" }
            copy.format("本次課程分 {0} · 計分公式 {1}", score, formula)
        } else {
            copy.translate(modeText)
        }
        val referenceLine = if (reference.optBoolean("available")) {
            val kind = reference.pText("label")
            val score = copy.translate(number(reference.pNumber("value")))
            val formulaYear = reference.pText("formula_year").ifEmpty { "年份待核實" }
            copy.format(
                "{0} {1} · 對照公式 {2}。歷年參考分數不能用來估算個人取錄機會。",
                kind,
                score,
                formulaYear,
            )
        } else {
            copy.translate(
                reference.pText("reason").ifEmpty { "暫無可比較的歷史中位數或下四分位數。" },
            )
        }
        val gap = reference.pNumber("value") - current.pNumber("historical_score")
        // Requires status exactly "clear", not "met". The 1e-8 floor means a zero, negative or
        // float-noise gap prints nothing.
        val closeness = if (
            jupas && academic.pText("status") == "clear" && reference.optBoolean("available") &&
            gap > 1e-8
        ) {
            // Gaps below 0.005 get a fixed sentence instead of a formatted number.
            if (gap < 0.005) {
                copy.translate("已符合基礎報考門檻，與參考目標相差少於 0.01 分。")
            } else {
                copy.format("已符合基礎報考門檻，距離參考目標還差 {0} 分。", number(gap))
            }
        } else {
            ""
        }
        return listOf(
            titleParts.joinToString(" · ") { copy.translate(it) },
            courseLine,
            referenceLine,
            closeness,
        ).filter(String::isNotEmpty)
    }

    /**
     * One line per improvement row: label, from grade, to grade, then steps. A missing from or to
     * is read as -1 before it is passed to grade.
     */
    fun improvements(copy: AppTextCatalog): List<String> =
        plan.pRows("improvements").map { item ->
            copy.format(
                    "{0} {1} → {2}，提升 {3} 級",
                    item.pText("label", "subject"),
                    copy.translate(grade(item.optInt("from", -1))),
                    copy.translate(grade(item.optInt("to", -1))),
                    item.pText("steps"),
                )
        }

    fun maintained(copy: AppTextCatalog): List<String> =
        plan.pRows("maintain").map {
            "${copy.translate(it.pText("label", "subject"))} ${copy.translate(grade(it.optInt("from", it.optInt("grade", -1))))}"
        }

    fun recommendation(cycle: String, copy: AppTextCatalog): String {
        return when (plan.pText("status")) {
            "met", "reference_met" -> {
                when {
                    // Historical mode is checked first, so a historical JUPAS row gets the
                    // historical message even if a reference is available.
                    mode == "historical" ->
                        copy.format(
                            "恭喜，已達{0}年參考要求。{1} 年要求待確認。",
                            year.ifEmpty { "往年" },
                            cycle.substringBefore('_'),
                        )

                    jupas && reference.optBoolean("available") ->
                        copy.translate("恭喜，本次模擬已達參考目標。")

                    else -> copy.translate("恭喜，本次模擬已達已核實學術門檻。")
                }
            }

            "suggested" ->
                copy.format(
                    if (plan.optBoolean("minimum_proven")) {
                        "本方案合共需要提升 {0} 級，已核實為所需最少級數。"
                    } else {
                        "本方案合共需要提升 {0} 級，暫未能確認是否為最少級數。"
                    },
                    plan.pText("steps_total"),
                )

            else ->
                copy.translate(
                    plan.pText("reason", "message").ifEmpty {
                        "資料尚待核實，暫未能提供提分組合。"
                    },
                )
        }
    }
}
