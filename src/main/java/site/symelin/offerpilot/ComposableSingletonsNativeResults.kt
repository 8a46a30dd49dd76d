/*
 * Stateless composable lambdas render the results screen's Traditional Chinese labels and
 * empty-state messages; each is created once, so callers reuse one instance.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this value fill a content slot typed RowScope.() -> Unit, such as a
 * button body.
 */
internal val resultsViewReportLabel: @Composable RowScope.() -> Unit = { Text("查看升學規劃報告") }

internal val resultsViewScoresLabel: @Composable RowScope.() -> Unit = { Text("查看已確認成績及偏好") }

internal val resultsViewPathwaysLabel: @Composable RowScope.() -> Unit = { Text("查看其他升學路徑") }

/**
 * Without a receiver, this fits plain () -> Unit slots.
 */
internal val noBandAResultsMessage: @Composable () -> Unit = { Text("暫未有可顯示的 Band A 推薦。") }

internal val noBandBResultsMessage: @Composable () -> Unit = { Text("暫未有可顯示的 Band B 推薦。") }

/**
 * The text asks to search by course, institution or course code.
 */
internal val resultsSearchLabel: @Composable () -> Unit = { Text("搜尋課程、院校或課程編號") }

internal val resultsFavoritesLabel: @Composable RowScope.() -> Unit = { Text("課程收藏") }

internal val resultsComparisonLabel: @Composable RowScope.() -> Unit = { Text("課程比較") }

internal val noMatchingResultsMessage: @Composable () -> Unit = { Text("暫未有符合搜尋條件的課程。") }

internal val resultsAllInstitutionsLabel: @Composable () -> Unit = { Text("全部院校") }

internal val resultsBackToCoursesLabel: @Composable RowScope.() -> Unit = { Text("返回課程列表") }

internal val resultsAddToChoicesLabel: @Composable RowScope.() -> Unit = { Text("加入我的志願") }

internal val resultsSaveCourseLabel: @Composable RowScope.() -> Unit = { Text("收藏課程") }

internal val resultsAddToComparisonLabel: @Composable RowScope.() -> Unit = { Text("加入課程比較") }

internal val resultsCourseScheduleLabel: @Composable RowScope.() -> Unit = { Text("查看課程日程") }

/**
 * Changing any wording here changes it at every caller.
 */
internal val resultsInterviewPrepLabel: @Composable RowScope.() -> Unit = { Text("安排面試準備") }
