package site.symelin.offerpilot

import org.json.JSONObject

// The fixed tables of the planning profile. The draft keeps only keys found here, so a key dropped
// from a table also drops from a restored draft.

/** The DSE subjects a score is given for, keyed as the server and the simulation key them. */
internal val scoreLabels: Map<String, String> = linkedMapOf(
    "chinese" to "中文",
    "english" to "英文",
    "math" to "數學",
    "math_m1" to "延伸（M1）",
    "math_m2" to "延伸（M2）",
    "liberal" to "通識教育",
    "chinese_culture" to "中國文化",
    "eng_lit" to "英國語文",
    "eng_tour" to "旅遊與款待",
    "history" to "歷史",
    "chinese_history" to "中國歷史",
    "geography" to "地理",
    "ict" to "資訊與通訊科技",
    "economics" to "經濟",
    "accounting" to "會計",
    "business" to "企業管理",
    "bafs" to "企業、會計與財務概論",
    "physics" to "物理",
    "chemistry" to "化學",
    "biology" to "生物",
    "combined_sci" to "應用科學組合",
    "visual_arts" to "視覺藝術",
    "design" to "設計與應用科技",
    "pe" to "體育",
    "chinese_music" to "中國音樂",
    "music" to "音樂",
    "religion" to "宗教",
    "citizenship" to "公民與社會發展",
    "other_lang" to "其他語言（韓/日/法/西/德）",
)

/** Every candidate sits these; the server refuses a confirmation without them. */
internal val coreSubjects = listOf("chinese", "english", "math")

/** Admission channels inside Hong Kong; JUPAS is the one the JUPAS schools need. */
internal val hongKongChannels: Map<String, String> = linkedMapOf(
    "JUPAS" to "大學聯合招生（JUPAS）",
    "NON_JUPAS" to "非聯招自資院校",
)

/** Regions outside Hong Kong, each opening its own admission channel. */
internal val externalRegions: Map<String, PlanningRegion> = linkedMapOf(
    "mainland" to PlanningRegion("MAINLAND", "內地升學"),
    "taiwan" to PlanningRegion("TAIWAN", "台灣升學"),
    "uk" to PlanningRegion("UCAS", "英國升學"),
    "other_overseas" to PlanningRegion("OVERSEAS", "其他海外地區"),
)

/** A region that stands for one country adds that country to the overseas countries. */
internal val promotedCountries: Map<String, String> = mapOf(
    "taiwan" to "TW",
    "uk" to "GB",
)

internal val mainlandLocations: Map<String, String> = linkedMapOf(
    "guangdong" to "廣東",
    "beijing" to "北京",
    "shanghai" to "上海",
)

internal val otherCountries: Map<String, String> = linkedMapOf(
    "CA" to "加拿大",
    "AU" to "澳洲",
    "US" to "美國",
)

/** The JUPAS institutions, keyed as the server's course rows name them. */
internal val jupasSchools: Map<String, String> = linkedMapOf(
    "HKU" to "香港大學",
    "CUHK" to "香港中文大學",
    "HKUST" to "香港科技大學",
)

/**
 * The other schools come from the asset, which needs a context; the directory read last tells the
 * draft each one's channel.
 */
@Volatile
internal var planningSchoolChannels: Map<String, String> = emptyMap()

internal fun schoolChannel(id: String): String = planningSchoolChannels[id].orEmpty()

/** The optional self-check of the 2027/28 cycle; an unanswered question goes to the server as "unknown". */
internal val planningFields: Map<String, PlanningField> = linkedMapOf(
    "local_student" to PlanningField(
        "是否符合聯招本地生資格",
        listOf("yes" to "符合", "no" to "不符合", "unknown" to "未確定"),
        "unknown",
    ),
    "financial_assistance" to PlanningField(
        "是否需要申請專上學生資助",
        listOf("yes" to "需要", "no" to "不需要", "unknown" to "未確定"),
        "unknown",
    ),
)

/** The asset's categories, in its order: key → label and its directions (key → label). */
internal fun planningCategories(root: JSONObject): Map<String, PlanningCategory> {
    val categories = root.optJSONObject("categories") ?: return emptyMap()
    return categories.keys().asSequence().associateWith { key ->
        val category = categories.getJSONObject(key)
        val directions = category.optJSONObject("directions") ?: JSONObject()
        PlanningCategory(
            label = category.getString("label"),
            directions = directions.keys().asSequence().associateWith(directions::getString),
        )
    }
}
