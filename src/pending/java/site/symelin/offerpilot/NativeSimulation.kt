package site.symelin.offerpilot

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val simulationAnnualWarning = "已確認的課程本年度不可更改或刪除。你可分次新增，最多確認 4 個。"

/**
 * Indexes 0 to 7 map to U through 5**; anything else, including the -1 placeholder, shows "未能核對".
 */
internal fun grade(value: Int) =
    examGradeLabels.getOrNull(value) ?: "未能核對"

private val examGradeLabels = listOf("U", "1", "2", "3", "4", "5", "5*", "5**")

/**
 * -1 is the unselected prompt, so real grades keep their label index as their value.
 */
private val examGradeOptions =
    listOf(-1 to "請選等級") + examGradeLabels.mapIndexed { i, v -> i to v }

internal val jupasSimulationKey =
    Regex("^(HKU|CUHK|HKUST|CITYU|HKBU|POLYU|LU|EDUHK):JS")

// An explicit simulation_mode wins; otherwise JUPAS targets are simulated and the rest are informational.
internal fun JSONObject.simulationMode(): String =
    pText(this, "simulation_mode").ifEmpty {
        when {
            pText(this, "channel") == "JUPAS" ||
                jupasSimulationKey.containsMatchIn(pText(this, "key", "target")) ->
                if (pText(this, "data_status") == "historical_reference") "historical" else "current"
            else -> "information"
        }
    }

private fun JSONObject.modeLabel() = when (simulationMode()) {
    "current" -> "當年模擬"
    "historical" -> "往年參考"
    else -> "要求待核實"
}

internal fun JSONObject.simulationYear(): String = pText(
    this,
    "reference_year",
    "requirements_year",
    "academic_year",
    "admission_year",
    "source_year"
)

internal fun JSONObject.targetKey(): String =
    optJSONObject("target")?.let { pText(it, "key") } ?: pText(this, "target")

private fun JSONObject.simulationKeys() = pStrings(optJSONArray("target_keys"))

internal fun JSONObject.pNumber(key: String) =
    if (isNull(key)) Double.NaN else optDouble(key, Double.NaN)

/**
 * Rounds to two decimals, then drops trailing zeros and any bare dot: 3.50 gives "3.5", 4.00 gives
 * "4". NaN and infinities show "未能計算".
 */
internal fun number(value: Double) =
    if (!value.isFinite()) "未能計算"
    else String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')

private fun JSONObject.verifySimulation(access: PremiumAccess) {
    // An empty analysis id is rejected even when the record's id is also empty.
    if (
        pText(this, "admission_cycle") != access.cycle ||
        pText(this, "analysis_release_id") != access.analysisId ||
        access.analysisId.isEmpty()
    ) {
        throw PremiumFailure(409, "分析版本已更新，請返回升學規劃重新載入後再試。")
    }
}

private suspend fun calculateSimulation(
    body: JSONObject,
    exam: JSONObject,
    simulateJupas: (suspend (JSONObject) -> JSONObject)?
): SimulationView {
    val lock = body.optJSONObject("lock") ?: throw PremiumFailure(409, "請核對本年度心儀課程。")
    val keys = lock.simulationKeys()
    val advice = body.optJSONObject("pathway_advice") ?: JSONObject()
    val jupasKeys = keys.filter { jupasSimulationKey.containsMatchIn(it) }
    val informationKeys = keys.filterNot { it in jupasKeys }
    val informationItems = pRows(advice, "results")
    val invalidPhase1 = PremiumFailure(409, "課程建議與本次模擬資料不符，請重新載入。")

    if (
        pText(advice, "exam_id") != pText(exam, "id") ||
        pText(advice, "target_lock_id") != pText(lock, "id") ||
        pText(advice, "analysis_release_id") != pText(body, "analysis_release_id")
    ) throw invalidPhase1
    val adviceKeys = informationItems.map(JSONObject::targetKey)
    // Both the set and the count must match, so a duplicate or missing advice row fails.
    if (adviceKeys.toSet() != informationKeys.toSet() || informationItems.size != informationKeys.size) {
        throw invalidPhase1
    }

    val jupasItems =
        if (jupasKeys.isEmpty()) emptyList()
        else if (simulateJupas == null) {
            throw PremiumFailure(503, "八大聯招分析暫時無法使用，請返回工作區再試。")
        } else {
            // Baseline and mock scores are re-parsed from text so removing english_literature
            // leaves the lock and exam untouched; a missing baseline or scores object throws.
            val payload = JSONObject()
                .put("baseline", JSONObject(checkNotNull(lock.optJSONObject("baseline")).toString()).apply {
                    optJSONObject("scores")?.remove("english_literature")
                })
                .put("mock_scores", JSONObject(checkNotNull(exam.optJSONObject("scores")).toString()).apply {
                    remove("english_literature")
                })
                .put("targets", JSONArray(jupasKeys))
            pRows(simulateJupas(payload), "results")
        }
    val jupasResultKeys = jupasItems.map(JSONObject::targetKey)
    // The JUPAS results must cover exactly the requested keys, once each.
    if (jupasItems.size != jupasKeys.size || jupasResultKeys.toSet() != jupasKeys.toSet()) {
        throw invalidPhase1
    }

    val infoByKey = pRows(lock, "targets").associateBy { pText(it, "key") }
    val resultsByKey = (jupasItems + informationItems).associateBy(JSONObject::targetKey)
    // Results follow the lock's target_keys order; a key with no target row or no result fails the
    // whole view.
    return SimulationView(lock, exam, keys.map {
        SimulationResult(infoByKey[it] ?: throw invalidPhase1, resultsByKey[it] ?: throw invalidPhase1)
    })
}
