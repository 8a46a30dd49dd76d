package site.symelin.offerpilot

import org.junit.Assert.assertEquals
import org.junit.Test

class AppTextCatalogTest {
    private val words = mapOf("數學" to "Maths", "英文" to "English", "化學" to "Chemistry", "達標" to "Met")

    @Test
    fun exactLookupNormalisesWhitespaceAndLeavesUnknownTextAsGiven() {
        val catalog = AppTextCatalog(mapOf("下一步 行動" to "Next action"))
        assertEquals("Next action", catalog.translate(" 下一步\n\u3000 行動\t"))
        assertEquals(" 未知  文字 ", catalog.translate(" 未知  文字 "))
    }

    @Test
    fun templatesFillSlotsByNumberAndPreferTheLongestLiteral() {
        val catalog = AppTextCatalog(
            mapOf(
                "{1}的{0}" to "{0} of {1}",
                "截止：{0}" to "Deadline: {0}",
                "{0}：{1}" to "{0}: {1}",
                "第{0}" to "No. {0}",
                "{0}名" to "{0} place",
                "{0} {1}" to "blank literal",
            ),
        )
        assertEquals("課程 of 大學", catalog.translate("大學的課程"))
        // "截止：" outweighs "：", although "{0}：{1}" matches too.
        assertEquals("Deadline: 明天", catalog.translate("截止：明天"))
        assertEquals("甲: 乙", catalog.translate("甲：乙"))
        // Equal literal lengths: the template starting with the text's first character wins.
        assertEquals("No. 三名", catalog.translate("第三名"))
        // A template whose literal text is blank is never used.
        assertEquals("甲 乙", catalog.translate("甲 乙"))
    }

    @Test
    fun labelSlotsNestLookupsThreeLevelsDeep() {
        val catalog = AppTextCatalog(
            words + mapOf("課程：{0}" to "Course: {0:label}", "原文：{0}" to "Raw: {0}", "包{0}" to "[{0:label}]"),
        )
        assertEquals("Course: Maths", catalog.translate("課程：數學"))
        assertEquals("Raw: 數學", catalog.translate("原文：數學"))
        // At depth 3 only exact lookups remain.
        assertEquals("[[[Maths]]]", catalog.translate("包包包數學"))
        assertEquals("[[[包數學]]]", catalog.translate("包包包包數學"))
    }

    @Test
    fun listSlotsSplitOnTheFirstSeparatorAndMapItForEnglish() {
        val entries = words + mapOf("科目：{0}" to "Subjects: {0:list}", "成績：{0}" to "Results: {0:results}")
        val english = AppTextCatalog(entries, english = true)
        assertEquals("Subjects: Maths, English", english.translate("科目：數學、英文"))
        // "；" precedes "、" in the separator order, so "英文、化學" stays one (unknown) part.
        assertEquals("Subjects: Maths. 英文、化學", english.translate("科目：數學；英文、化學"))
        assertEquals("Subjects: Maths · English", english.translate("科目：數學 · 英文"))
        assertEquals("Subjects: Maths / English", english.translate("科目：數學／英文"))
        assertEquals("Subjects: Maths、English", AppTextCatalog(entries).translate("科目：數學、英文"))
        // A results part is "label grade"; a part without a grade is kept as written.
        assertEquals("Results: Maths 5**, English Met, 化學", english.translate("成績：數學 5**、英文 達標、化學"))
    }

    @Test
    fun formatLooksUpTheTemplateThenFillsEverySlot() {
        val catalog = AppTextCatalog(words + mapOf("已選 {0} 項：{1}" to "{0} selected: {1:list}"), english = true)
        assertEquals("2 selected: Maths, English", catalog.format("已選  {0} 項：{1}", 2, "數學、英文"))
        // An unknown template is used as written; null fills nothing and a missing value keeps its slot.
        assertEquals("共 項 {1}", catalog.format("共{0} 項 {1}", null))
    }
}
