package site.symelin.offerpilot

// Lookup tables for pathways: country names, channel names, course group labels,
// requirement labels, metric labels, levels, core subject labels and the set of
// actual-score metric keys.

private val pathwayCountries = mapOf("Hong Kong" to "香港","Mainland China" to "內地","Macao" to "澳門","United Kingdom" to "英國","Australia" to "澳洲","Canada" to "加拿大","United States" to "美國","Singapore" to "新加坡","Japan" to "日本","New Zealand" to "新西蘭","Germany" to "德國","France" to "法國","The Netherlands" to "荷蘭","Ireland" to "愛爾蘭","Malaysia" to "馬來西亞","Taiwan" to "台灣","South Korea" to "韓國","Korea" to "韓國","Spain" to "西班牙","Austria" to "奧地利","Belgium" to "比利時","Switzerland" to "瑞士","Thailand" to "泰國")
/**
 * Two keys share the label 自資學士, so a reverse lookup from label to key is not unique.
 */
private val pathwayChannels = mapOf("MAINLAND_DSE_SCHEME" to "內地文憑試收生計劃","MACAO_UNDERGRADUATE" to "澳門學士課程","AUSTRALIA_UNDERGRADUATE" to "澳洲學士課程","UK_UNDERGRADUATE" to "英國學士課程","SINGAPORE_UNDERGRADUATE" to "新加坡學士課程","OTHER_OVERSEAS_UNDERGRADUATE" to "海外學士課程","SELF_FINANCED_BACHELOR" to "自資學士","HIGHER_DIPLOMA" to "高級文憑","SSSDP" to "SSSDP","EAPP" to "E-APP","HK_SUB_DEGREE" to "副學位","HK_SELF_FINANCING_DEGREE" to "自資學士")
private val pathwayCourseGroups = listOf("courses" to "主要推薦","backup_courses" to "後備課程","application_options" to "可跟進的申請選項","score_comparisons" to "往年取錄分數差距","admission_reference_courses" to "取錄資料參考","reference_courses" to "課程資料待核對","profile_courses" to "申請資格待核對","missing_courses" to "需補充個人成績")
private val pathwayRequirements = mapOf("estimated" to "預計成績","actual" to "正式成績","eligible" to "符合已核對的學術要求","unmet" to "未達已核對的學術要求","missing" to "需補充個人成績","profile_required" to "需補充申請資格資料","data_insufficient" to "學術要求或適用資格仍待核對")
/**
 * The four actual_ keys are repeated in pathwayActualMetrics, so renaming one here needs the same
 * change there.
 */
private val pathwayMetrics = mapOf("actual_minimum" to "官方過往最低取錄分數","actual_lower_quartile" to "官方取錄分數下四分位數","actual_median" to "官方公布的取錄中位數","actual_average" to "官方公布的平均取錄分數","typical_offer" to "典型取錄分","minimum" to "最低申請分","indicative" to "參考分","guaranteed" to "保證取錄參考分")
/**
 * Kept as a list of pairs; the first entry has an empty key.
 */
private val pathwayLevels = listOf("" to "全部程度","degree" to "學士","subdegree" to "副學位","foundation" to "預科","other" to "其他")
private val pathwayCoreLabels = mapOf("chinese" to "中文","english" to "英文","math" to "數學")
/**
 * Each key must also appear in pathwayMetrics; a key added here without a label there has no label
 * to show.
 */
private val pathwayActualMetrics = setOf("actual_minimum","actual_lower_quartile","actual_median","actual_average")
