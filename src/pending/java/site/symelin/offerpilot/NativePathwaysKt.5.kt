package site.symelin.offerpilot

import org.json.JSONObject

private fun pathwayTitle(block: JSONObject): String {
    val channel = block.nativeText("channel")
    val country = block.nativeText("country")
    // The mainland scheme title leaves out the country, and getValue throws if pathwayChannels has
    // no entry for it.
    if (channel == "MAINLAND_DSE_SCHEME") return pathwayChannels.getValue(channel)
    // Unknown codes show as-is, empty parts are dropped, and a title with no parts uses the
    // generic label.
    return listOf(pathwayCountries[country] ?: country, pathwayChannels[channel] ?: channel)
        .filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "其他升學選項" }
}

/**
 * Each " · " segment is translated on its own, so a joined country and channel title is matched
 * piece by piece.
 */
private fun pathwayLocalizedTitle(value: String, copy: AppTextCatalog) =
    value.split(" · ").joinToString(" · ", transform = copy::translate)

private fun pathwayReference(reference: JSONObject?, copy: AppTextCatalog): String? {
    if (reference == null) return null
    val year = reference.nativeText("year").ifEmpty { reference.nativeText("entry_year") }
        .ifEmpty { null }?.let { "$it 年" }.orEmpty()
    val kind = pathwayMetrics[reference.nativeText("kind")].orEmpty()
    // The first non-empty of reference_total, total and score is used.
    val total = reference.nativeText("reference_total")
        .ifEmpty { reference.nativeText("total") }
        .ifEmpty { reference.nativeText("score") }.ifEmpty { null }?.let { "$it 分" }
    val studentTotal = reference.nativeText("student_total").ifEmpty { null }?.let { "你的對應分數 $it" }
    val lowerBound = reference.nativeText("student_total_lower_bound").ifEmpty { null }
        ?.let { "你的對應分數至少 $it" }
    val best = reference.nativeText("best_n").ifEmpty { null }?.let { "計入 $it 科" }
    return when (reference.nativeText("status")) {
        "count_only" -> if (year.isEmpty()) {
            "官方紀錄列出 ${reference.nativeText("admitted_count")} 人獲取錄。"
        } else {
            copy.format("{0}官方紀錄列出 {1} 人獲取錄。", year, reference.nativeText("admitted_count"))
        }
        "no_admits" -> if (year.isEmpty()) "官方紀錄顯示該課程沒有取錄。" else copy.format("{0}官方紀錄顯示該課程沒有取錄。", year)
        "not_available" -> "暫無可比較的往年實際取錄分數。"
        else -> listOf(year, kind).filter { it.isNotEmpty() }.joinToString(" ", transform = copy::translate).ifEmpty { null }.let {
            // Any absent fact is null here and dropped by filterNotNull; if nothing remains, the
            // whole result is null.
            mutableListOf(it, total, studentTotal, lowerBound, best)
                .also { facts ->
                    when (reference.nativeText("status")) {
                        "missing_scores" -> facts += "尚缺計分所需的成績"
                        "unresolved_formula" -> facts += "計分口徑仍待核對"
                    }
                    reference.nativeText("note").takeIf { it.isNotEmpty() }?.let(facts::add)
                }.filterNotNull().ifEmpty { null }?.joinToString(" · ", transform = copy::translate)
        }
    }
}

private fun pathwayEmptyText(block: JSONObject, copy: AppTextCatalog): String {
    return when (block.nativeText("empty_reason")) {
        "country_required" -> "請先核對所選國家或地區。"
        "direction_required" -> "請先選擇具體學科方向。"
        "already_featured" -> "課程已列於其他已選渠道。"
        else -> {
            // Prefer the counts nested under the recommendation reasons, else the block's own counts.
            val counts = block.optJSONObject("main_recommendation_reasons")?.optJSONObject("counts")
                ?: block.optJSONObject("counts")
            val labels = mapOf(
                "unmet_requirements" to "未達學術要求",
                "missing_scores" to "需補充成績",
                "missing_actual_admission" to "實際取錄資料待核對",
                "profile_required" to "申請資格待核對",
                "comparison_mapping_incomplete" to "計分換算待核對",
                "no_admits" to "往年未有取錄",
                "below_admission_reference" to "低於往年取錄參考",
                "backups_available" to "可作後備選擇",
                "course_data_incomplete" to "課程要求待核實",
                "no_comparable_admission_score" to "尚缺可比較取錄分數",
            )
            // Only positive counts are listed, in the order of labels; optInt gives 0 for an
            // absent key, so missing or all-zero counts fall through to the fallback sentence.
            labels.mapNotNull { (key, label) ->
                counts?.optInt(key)?.takeIf { it > 0 }?.let { copy.format("{0} 項{1}", it, label) }
            }.ifEmpty { null }?.joinToString(" · ")
                ?: "暫未有按往年實際取錄分數配對的主要推薦。"
        }
    }
}
