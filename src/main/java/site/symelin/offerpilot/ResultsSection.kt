/*
 * Four result sections, each with a display label; ordinals follow declaration order.
 */
package site.symelin.offerpilot

internal enum class ResultsSection(val label: String) {
    Summary("成績摘要"),
    BandA("Band A 推薦"),
    BandB("Band B 推薦"),
    Courses("課程資料"),
}
