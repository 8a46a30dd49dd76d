package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Top-level vals are created once, so every call site reuses the same lambda. The RowScope
 * receiver matches Button-style content slots, so these can be passed there directly.
 */
internal val lambda1: @Composable RowScope.() -> Unit = { Text("查看升學規劃報告") }

internal val lambda2: @Composable RowScope.() -> Unit = { Text("查看已確認成績及偏好") }

internal val lambda3: @Composable RowScope.() -> Unit = { Text("查看其他升學路徑") }

/**
 * No receiver, so these fit slots that take plain composable content, such as empty-state or
 * placeholder text.
 */
internal val lambda4: @Composable () -> Unit = { Text("暫未有可顯示的 Band A 推薦。") }

internal val lambda5: @Composable () -> Unit = { Text("暫未有可顯示的 Band B 推薦。") }

internal val lambda6: @Composable () -> Unit = { Text("搜尋課程、院校或課程編號") }

internal val lambda7: @Composable RowScope.() -> Unit = { Text("課程收藏") }

internal val lambda8: @Composable RowScope.() -> Unit = { Text("課程比較") }

internal val lambda9: @Composable () -> Unit = { Text("暫未有符合搜尋條件的課程。") }

internal val lambda10: @Composable () -> Unit = { Text("全部院校") }

internal val lambda11: @Composable RowScope.() -> Unit = { Text("返回課程列表") }

internal val lambda12: @Composable RowScope.() -> Unit = { Text("加入我的志願") }

internal val lambda13: @Composable RowScope.() -> Unit = { Text("收藏課程") }

internal val lambda14: @Composable RowScope.() -> Unit = { Text("加入課程比較") }

internal val lambda15: @Composable RowScope.() -> Unit = { Text("查看課程日程") }

internal val lambda16: @Composable RowScope.() -> Unit = { Text("安排面試準備") }
