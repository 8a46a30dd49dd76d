/*
 * Holds shared composable lambdas for the score simulation screens, each kept in a top-level value
 * so callers reuse one instance. Most are RowScope content that shows a fixed Chinese label, so
 * they suit row-shaped slots such as button content.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal val backToSimulationResult: @Composable RowScope.() -> Unit = { Text("返回模擬結果") }

internal val downloadSimulationPdf: @Composable RowScope.() -> Unit = { Text("下載成績模擬 PDF") }

/**
 * The Boolean argument is ignored, and only the JSON row is passed on to SimulationPickerDetails.
 */
internal val pickerDetails: @Composable (JSONObject, Boolean) -> Unit = { row: JSONObject, _: Boolean ->
    SimulationPickerDetails(row)
}

internal val backToScoreSimulation: @Composable RowScope.() -> Unit = { Text("返回成績模擬") }

internal val retryAnalysis: @Composable RowScope.() -> Unit = { Text("重試分析") }

internal val previewSimulationPdf: @Composable RowScope.() -> Unit = { Text("預覽成績模擬 PDF") }

internal val reload: @Composable RowScope.() -> Unit = { Text("重新載入") }

internal val goToPlanning: @Composable RowScope.() -> Unit = { Text("前往升學規劃") }

/**
 * Unlike its neighbours, this value has no RowScope receiver, so it fits slots typed as a plain
 * composable lambda.
 */
internal val examNameLabel: @Composable () -> Unit = { Text("考試名稱（選填）") }

internal val fillLastScores: @Composable RowScope.() -> Unit = { Text("填入上次模擬成績") }

internal val reloadSimulationRecords: @Composable RowScope.() -> Unit = { Text("重新載入模擬考紀錄") }

internal val viewScoresAndAdvice: @Composable RowScope.() -> Unit = { Text("查看成績及建議") }

internal val loadEarlierRecords: @Composable RowScope.() -> Unit = { Text("載入較早紀錄") }

internal val saveOldRecords: @Composable RowScope.() -> Unit = { Text("儲存舊版紀錄") }
