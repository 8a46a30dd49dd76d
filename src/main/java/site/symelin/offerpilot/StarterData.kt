/*
 * Holds fixed starter content in one object: a calendar source constant, four demo courses, a
 * lookup map from course id to course, and seven admission deadlines. Course and deadline values
 * are plain literals, with deadline times kept as preformatted display text rather than parsed
 * dates.
 */
package site.symelin.offerpilot

internal object StarterData {
    const val calendarSource = "https://www.jupas.edu.hk/tc/calendar/"

    val courses = listOf(
        DemoCourse(
            "demo-data",
            "數據科學與分析",
            "數理及科技",
            "示範偏好中的統計和編程與此課程的學習方向相符。",
            "以統計、編程和資料視覺化分析實際問題。"
        ),
        DemoCourse(
            "demo-business",
            "商業管理與市場策略",
            "商業及管理",
            "示範偏好重視商業案例和團隊專題，與課程內容相符。",
            "透過市場研究、品牌策略和小組專題了解商業決策。"
        ),
        DemoCourse(
            "demo-psychology",
            "心理及行為科學",
            "社會科學",
            "課程涵蓋人類行為及研究方法，符合示範中的社科興趣。",
            "探討學習、記憶和社會行為，並練習設計研究。"
        ),
        DemoCourse(
            "demo-environment",
            "環境科技與可持續發展",
            "環境及應用科學",
            "示範偏好包括環境議題及實地研習，與課程的環境監測內容相符。",
            "結合環境監測、能源議題和可持續發展專題。"
        )
    )

    /**
     * associateBy keeps the last course for a repeated id, so ids in courses must stay unique or
     * earlier entries become unreachable through this map.
     */
    val coursesById: Map<String, DemoCourse> = courses.associateBy { it.id }

    /**
     * No sorting happens here, so the deadlines appear in exactly the order written, which
     * currently runs from earliest to latest.
     */
    val deadlines = listOf(
        AdmissionDeadline(
            "JUPAS 正常申請截止",
            "2026 年 12 月 2 日 下午 5 時",
            "在 JUPAS 帳戶確認已完成申請。"
        ),
        AdmissionDeadline(
            "JUPAS 逾期申請截止",
            "2027 年 1 月 13 日 下午 5 時",
            "適用於透過逾期安排遞交的申請。"
        ),
        AdmissionDeadline(
            "放榜前更新課程選擇截止",
            "2027 年 5 月 26 日 下午 5 時",
            "在 JUPAS 完成付費更新及提交課程選擇。"
        ),
        AdmissionDeadline(
            "香港中學文憑考試放榜",
            "2027 年 7 月 14 日",
            "香港考評局公布 2027 年度文憑試成績。"
        ),
        AdmissionDeadline(
            "放榜後修改課程選擇",
            "2027 年 7 月 14 日下午 3 時至 16 日下午 3 時",
            "在 JUPAS 帳戶查閱個人時段，按官方安排修改及提交。"
        ),
        AdmissionDeadline(
            "JUPAS 正式遴選放榜",
            "2027 年 8 月 4 日 上午 9 時",
            "在 JUPAS 帳戶查閱正式遴選結果。"
        ),
        AdmissionDeadline(
            "正式遴選留位費截止",
            "2027 年 8 月 5 日 下午 5 時",
            "已獲取錄的申請人按 JUPAS 指示接納取錄資格。"
        )
    )
}
