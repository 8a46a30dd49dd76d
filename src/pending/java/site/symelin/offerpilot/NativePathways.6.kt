package site.symelin.offerpilot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

private val pathwayActualMetrics = setOf(
    "actual_minimum",
    "actual_lower_quartile",
    "actual_median",
    "actual_average",
)

private fun pathwayHistoryFact(
    reference: JSONObject?,
    copy: AppTextCatalog,
): NativeCourseFact {
    if (reference == null) {
        return NativeCourseFact("往年取錄", "暫無可比較分數")
    }
    val year = nativeText(reference, "year").ifEmpty { nativeText(reference, "entry_year") }
    val metric = nativeText(reference, "kind")
    // Only these actual_* kinds count as real admission outcomes. Any other kind is labelled as a
    // published reference.
    val outcome = metric in pathwayActualMetrics
    // The first present key wins: reference_total, then total, then score.
    val total = courseNumber(reference, "reference_total")
        ?: courseNumber(reference, "total")
        ?: courseNumber(reference, "score")
    val gap = courseNumber(reference, "gap")
    val gapLowerBound = courseNumber(reference, "gap_lower_bound")
    // Empty parts are dropped before joining, so a missing metric label or total leaves no stray
    // space. With a known label and a total of 25 the result is "<label> 25 分", each part
    // translated separately.
    val scoreText = listOf(
        pathwayMetrics[metric].orEmpty(),
        total?.let { courseNumberText(it) }?.let { "$it 分" }.orEmpty(),
    ).filter { it.isNotEmpty() }.joinToString(" ", transform = copy::translate)
    // With no year, the headline is just "往年取錄" or "公布參考", with no leading year text.
    val yearLabel = if (year.isEmpty()) "" else "$year 年"
    val headline = "$yearLabel${if (outcome) "往年取錄" else "公布參考"}"
    val status = nativeText(reference, "status")

    // The status checks run before any gap logic, so "no_admits", "count_only" and "not_available"
    // always win over whatever numbers the reference carries.
    if (status == "no_admits") {
        return NativeCourseFact("${yearLabel}官方取錄紀錄", "該年度沒有取錄")
    }
    if (status == "count_only") {
        return NativeCourseFact(
            "${yearLabel}官方取錄紀錄",
            "取錄人數 ${nativeText(reference, "admitted_count")} 人",
            "暫無可比較分數",
        )
    }
    if (status == "not_available") {
        return NativeCourseFact("往年取錄", "暫無可比較分數")
    }
    // A past-admission gap is shown only for actual_* metrics with a year and a total. Published
    // reference kinds fall through to the plain score line.
    if (outcome && year.isNotEmpty() && total != null && gap != null) {
        val value = when {
            // A positive gap reads as above the reference. For example, a gap of -3 renders as
            // "低於參考 3 分" via abs().
            gap.signum() == 0 -> "與參考分相同"
            gap.signum() > 0 -> "高於參考 ${courseNumberText(gap)} 分"
            else -> "低於參考 ${courseNumberText(gap.abs())} 分"
        }
        return NativeCourseFact("$year 年取錄差距", value, scoreText)
    }
    // An exact gap takes precedence. A lower bound alone can only say the reference was at least
    // reached, so no number is shown.
    if (outcome && year.isNotEmpty() && total != null && gapLowerBound != null) {
        return NativeCourseFact("$year 年取錄差距", "至少達參考分", scoreText)
    }
    // When nothing can be scored, this returns the same fallback as a null reference.
    if (scoreText.isNotEmpty()) {
        val note = when (status) {
            "unresolved_formula" -> "計分口徑待核對"
            "missing_scores" -> "未有足夠成績作比較"
            else -> ""
        }
        return NativeCourseFact(headline, scoreText, note)
    }
    return NativeCourseFact("往年取錄", "暫無可比較分數")
}

@Composable
private fun PathwayCourseDetails(
    course: NativePathwayCourse,
    onBack: () -> Unit,
    onFavorite: (JSONObject) -> Unit,
    onCalendar: (String, String) -> Unit,
    isCompared: Boolean,
    comparisonCount: Int,
    compareNotice: String,
    onShowComparison: () -> Unit,
    onCompare: () -> Unit,
) {
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    val row = course.row
    val key = nativeText(row, "key")
    val requirements = row.optJSONObject("requirements")
    val evaluation = row.optJSONObject("evaluation")
    val reference = row.optJSONObject("admission_comparison")
    val historyRows = nativeObjects(row.optJSONArray("browse_admission_references"))
    val outcome = row.optJSONObject("admission_outcome")
    val citedIds = nativeStrings(requirements?.optJSONArray("source_ids")).toSet()

    // Resolve only the evidence cited by this degree’s requirements, admission facts,
    // and verification gaps.
    val extended = citedIds +
        (historyRows + listOfNotNull(reference, outcome)).flatMap {
            listOf(nativeText(it, "source_id")) + nativeStrings(it.optJSONArray("formula_source_ids"))
        }
    val evidence = row.optJSONObject("evidence")
    val evidenceFields = evidence?.keys()?.asSequence().orEmpty()
    // Keyed on the evidence object, so the lookup lambda is rebuilt only when the row's evidence
    // changes.
    val evidenceStrings = remember(evidence) {
        { field: String -> nativeStrings(evidence?.optJSONArray(field)).asSequence() }
    }
    val offeringSourceIds = extended + evidenceFields.flatMap(evidenceStrings) +
        nativeStrings(row.optJSONArray("confirmed_offering_source_ids"))
    val gapSourceIds = nativeObjects(evaluation?.optJSONArray("verification_gaps")).flatMap {
        nativeStrings(it.optJSONArray("source_ids"))
    }
    val sourceIds = offeringSourceIds + gapSourceIds
    // course.sources come first, so on a duplicate URL the course's own entry is the one kept.
    val sources = (course.sources + nativeObjects(row.optJSONArray("sources")))
        .filter {
            // A source is listed only if this degree cites its id and its URL passes the
            // external-link check. Uncited or non-link sources never appear.
            nativeText(it, "id") in sourceIds && isNativeExternalLink(nativeText(it, "url"))
        }
        .distinctBy { nativeText(it, "url") }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // This must stay in step with the admission item below. Otherwise the navigator would offer a
    // section that is not rendered.
    val hasAdmissionSection = reference != null || historyRows.isNotEmpty()
    // Only sections that will actually have content become navigator entries. Requirements are
    // always present.
    val sections = listOfNotNull(
        "入學要求",
        "取錄資料".takeIf { hasAdmissionSection },
        "資料來源".takeIf { sources.isNotEmpty() },
        "申請工具".takeIf { key.isNotEmpty() },
    )
    // Once set, this stays true for the life of this composition, so the notice keeps showing
    // after the first refusal.
    var noticeShown by remember { mutableStateOf(false) }

    NativeCourseDetailList(listState) {
        item {
            CourseDetailHero(
                title = courseName(row, language, copy),
                code = nativeText(row, "code"),
                department = prettyDepartment(row),
                tuition = "",
                confidence = nativeConfidenceLabel(row, copy),
                warning = "",
            )
        }
        item {
            CourseSectionNavigator(sections) { title ->
                val index = listOf(
                    "入學要求",
                    "取錄資料",
                    "資料來源",
                    "申請工具",
                ).indexOf(title).takeIf { it >= 0 }
                // The scroll runs in the remembered scope because animateScrollToItem suspends and
                // cannot run inside the click callback.
                if (index != null) scope.launch { listState.animateScrollToItem(index) }
            }
        }
        item {
            CourseDetailSection(
                "入學要求",
                id = "entry",
            ) {
                val title = nativeText(requirements, "course_title")
                val requirementRows = nativeRequirementRows(courseRequirementRows(requirements, copy))
                CoursePanel {
                    OfferPilotMetricGrid(
                        listOf(
                            uiText(nativeText(row, "subject_category"), copy),
                            uiText(nativeText(requirements, "degree_class"), copy),
                            "SYMELIN",
                            "DSE ${nativeText(row, "dse")}",
                        )
                    )
                    // The requirement title is shown only when it differs from the row's own
                    // course title, to avoid repeating it.
                    if (title.isNotEmpty() && (title != nativeText(row, "course_title"))) {
                        GuidanceText(title)
                    }
                }
                if (requirementRows.isNotEmpty()) {
                    CoursePanel {
                        Text(
                            "一般要求",
                            color = CoursePalette.Ink,
                            fontSize = 17.sp,
                            fontFamily = CourseFont,
                        )
                        requirementRows.forEach { (label, rows) ->
                            val cleaned = nativeRequirementRows(rows)
                            if (cleaned.isNotEmpty()) {
                                RequirementTable(label, cleaned)
                            }
                        }
                    }
                }
                val languageRows = nativeRequirementRows(courseRequirementLanguageRows(requirements))
                if (languageRows.isNotEmpty()) {
                    CoursePanel {
                        Text(
                            "學科要求",
                            color = CoursePalette.Ink,
                            fontSize = 17.sp,
                            fontFamily = CourseFont,
                        )
                        RequirementTable("語文應用", languageRows)
                    }
                }
                val formulas = nativeArray("formulas")
                CoursePanel {
                    Text(
                        "計分方程式",
                        color = CoursePalette.Ink,
                        fontSize = 17.sp,
                        fontFamily = CourseFont,
                    )
                    Text(
                        formulas.translate(copy),
                        color = CoursePalette.Ink,
                        fontSize = 16.sp,
                        fontFamily = CourseFont,
                    )
                    GuidanceText(
                        if (formulas == "未核實")
                            "暫缺計分方程式。請向 HKEAA 或主辦院校確認，以免算錯。"
                        else
                            "請以 HKEAA 與主辦院校為準；如有確認課程差異，會用於排名。"
                    )
                }
                if (evaluation != null) {
                    DegreeDetailItem(
                        "申請判斷",
                        evaluation.translate(copy),
                    )
                }
            }
        }
        if (hasAdmissionSection) {
            item {
                CourseDetailSection(
                    "取錄資料",
                    id = "admission",
                ) {
                    Text(
                        "入學要求與取錄資料會分別顯示，不會互相覆蓋。",
                        fontSize = 15.sp,
                        color = CoursePalette.Muted,
                        fontFamily = CourseFont,
                    )
                    CourseAdmissionEvidenceSection(reference, historyRows, copy)
                }
            }
        }
        item {
            CourseDetailSection("資料來源", id = "sources") {
                SourceTray(sources)
            }
        }
        item {
            CourseDetailSection("申請工具", id = "actions") {
                CoursePanel {
                    Button(
                        onClick = { onFavorite(row) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = CourseControlShape,
                        colors = ButtonDefaults.buttonColors(containerColor = CoursePalette.Red),
                    ) {
                        Text("收藏課程", fontFamily = CourseFont)
                    }
                    Button(
                        onClick = {
                            if (isCompared) { onShowComparison() }
                            else if (comparisonCount >= 3) {
                                onCompare()
                                if (!noticeShown) {
                                    noticeShown = true
                                }
                            } else {
                                // The row must be saved first. A comparison entry is added only
                                // from the stored result.
                                val stored = SavedPrograms.add(
                                    context,
                                    row,
                                    pathwayBrowseKey(course.amongCurrent),
                                )
                                val added = if (stored != null) SavedPrograms.addComparison(context, stored) else null
                                // If saving or adding fails, the user is taken to the existing
                                // comparison list instead of the count being bumped.
                                if (added != null) onCompare() else { onShowComparison() }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = CourseControlShape,
                        colors = ButtonDefaults.buttonColors(containerColor = CoursePalette.Blue),
                    ) {
                        Text(
                            if (isCompared) { "查看比較清單" }
                            else { "加入比較 $comparisonCount/3" },
                            fontFamily = CourseFont,
                        )
                    }
                    Button(
                        onClick = {
                            onCalendar(nativeText(row, "display_name"), nativeText(row, "name"))
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = CourseControlShape,
                        colors = ButtonDefaults.buttonColors(containerColor = CoursePalette.Green),
                    ) {
                        Text("加入本機提醒", fontFamily = CourseFont)
                    }
                    if (noticeShown) {
                        GuidanceText(compareNotice)
                    }
                }
            }
        }
    }
}
