package site.symelin.offerpilot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalFocusManager
import org.json.JSONObject

@Composable
fun NativeResultsScreen(
    analysis: JSONObject,
    onPlanning: () -> Unit,
    onReport: () -> Unit,
    onPathways: () -> Unit,
    onChoice: (String) -> Unit,
    onFavorite: (String) -> Unit,
    onCompare: (String) -> Unit,
    onCalendar: (String) -> Unit,
    onInterview: (String) -> Unit,
    onOpenFavorites: (() -> Unit)? = null,
    onOpenComparison: (() -> Unit)? = null,
    startOnCourses: Boolean = false,
) {
    val copy = localAppCopy.current
    val english = localAppLanguage.current == AppLanguage.English
    val rows = remember(analysis) { analysis.optJSONArray("rows").nativeObjects() }
    val summary = analysis.optJSONObject("summary") ?: JSONObject()
    val hasJupas = summary.optJSONArray("channels").nativeObjects().any { it.nativeText("key") == "JUPAS" }
    val startSection = if (startOnCourses && hasJupas) ResultsSection.Courses else ResultsSection.Summary
    // Keyed on startSection so the saved section resets when JUPAS data appears or startOnCourses
    // changes.
    val section = rememberSaveable(startSection) { mutableStateOf(startSection) }
    // Sections other than the summary are only reachable when JUPAS results exist.
    val safeSection = if (hasJupas) section.readSection() else ResultsSection.Summary
    val selectedCourseKey = rememberSaveable { mutableStateOf<String?>(null) }
    val schoolFilter = rememberSaveable { mutableStateOf("") }
    val universityFilter = rememberSaveable { mutableStateOf("") }
    val courseFilterOpen = rememberSaveable { mutableStateOf(false) }
    val courseFilterQuery = rememberSaveable { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val sectionStateHolder = rememberSaveableStateHolder()

    val bandA = analysis.optJSONObject("bandA")
    val bandB = analysis.optJSONObject("bandB")
    val bandARecommendations = remember(bandA) {
        bandA?.optJSONArray("recommendations").nativeObjects().map {
            ResultCourse(
                row = it.optJSONObject("row"),
                label = it.nativeText("label"),
                reasons = it.optJSONArray("reasons").nativeStrings()
                    .ifEmpty { nativeReadable(it.opt("reason")) },
                referenceEntries = it.optJSONArray("referenceEntries").nativeObjects(),
                benchmark = it.optJSONObject("benchmark"),
            )
        }
    }
    val bandBSlots = remember(bandB, copy, english) {
        bandB?.optJSONArray("slots").nativeObjects().map {
            val candidate = it.optJSONObject("candidate")
            // Slots without their own row fall back to the candidate object for display and key
            // lookup.
            val row = it.optJSONObject("row") ?: candidate
            // An empty position counts as absent, giving the label "Band B".
            val position = it.nativeText("position").takeIf(String::isNotEmpty)
            ResultCourse(
                row = row,
                label = position?.let { item -> "第 $item 志願" } ?: "Band B",
                reasons = nativeReadable(it.opt("reason")) + bandBCourseReasons(candidate, copy, english),
                candidate = candidate,
            )
        }
    }
    // The key is looked up only in the current section's list. A key from another section yields
    // null, so no details show and the grid renders instead.
    val selectedCourse = selectedCourseKey.readCourseKey()?.let { key ->
        when (safeSection) {
            ResultsSection.BandA -> bandARecommendations.firstOrNull { it.row?.nativeText("key") == key }
            ResultsSection.BandB -> bandBSlots.firstOrNull { it.row?.nativeText("key") == key }
            else -> rows.firstOrNull { it.nativeText("key") == key }?.let(::ResultCourse)
        }
    }

    // Back first closes the open course details, then returns to the starting section. At the
    // starting section with no details open, the handler is off and back goes to the caller.
    BackHandler(enabled = selectedCourse != null || safeSection != startSection) {
        if (selectedCourse != null) selectedCourseKey.writeCourseKey(null) else section.writeSection(startSection)
    }

    selectedCourse?.row?.let { row ->
        NativeCourseDetails(
            course = selectedCourse,
            row = row,
            onBack = { selectedCourseKey.writeCourseKey(null) },
            onChoice = onChoice,
            onFavorite = onFavorite,
            onCompare = onCompare,
            onCalendar = onCalendar,
            onInterview = onInterview,
        )
        // Returning here keeps the grid and filter sheet out of composition while details are
        // shown.
        return
    }
    val universityOptions = remember(rows) {
        rows.mapNotNull {
            // Rows with no university code are skipped. A missing name falls back to the code, and
            // distinctBy keeps the first name seen per code.
            val code = it.nativeText("university").takeIf(String::isNotEmpty) ?: return@mapNotNull null
            code to it.nativeText("universityName").ifEmpty { code }
        }.distinctBy { it.first }
    }
    val selectedSchoolFilter = schoolFilter.readSchoolQuery()
    val selectedUniversityFilter = universityFilter.readUniversity()
    val normalizedSchoolFilter = selectedSchoolFilter.trim()
    // Each field matches case-insensitively either as stored or after translation, so a query in
    // either language finds the row.
    val filteredRows = remember(rows, selectedSchoolFilter, selectedUniversityFilter, copy) {
        rows.filter { row ->
            (selectedUniversityFilter.isEmpty() || row.nativeText("university") == selectedUniversityFilter) &&
                (
                    normalizedSchoolFilter.isEmpty() ||
                        listOf("code", "name", "englishName", "universityName", "category").any { key ->
                            val value = row.nativeText(key)
                            value.contains(normalizedSchoolFilter, ignoreCase = true) ||
                                copy.translate(value).contains(normalizedSchoolFilter, ignoreCase = true)
                        }
                )
        }
    }

    // Keyed by section name so each section keeps its own saved grid scroll position when
    // switching back and forth.
    sectionStateHolder.SaveableStateProvider(safeSection.name) {
        val listState = rememberLazyGridState()
        NativeCourseGrid(
            state = listState,
        ) { resultsGridItems(safeSection, analysis, bandA, bandARecommendations, bandBSlots, filteredRows, summary, hasJupas, section, onReport, onPlanning, onPathways, selectedCourseKey, bandB, focusManager, schoolFilter, universityOptions, universityFilter, courseFilterQuery, courseFilterOpen, onOpenFavorites, onOpenComparison) }
    }
    // The sheet edits courseFilterQuery only. The applied universityFilter changes on Apply, so
    // Clear followed by Dismiss leaves the current filter in place.
    if (courseFilterOpen.readFilterSheetOpen() && safeSection == ResultsSection.Courses) {
        NativeCourseFilterSheet(
            title = "篩選院校",
            onDismiss = { courseFilterOpen.writeFilterSheetOpen(false) },
            onClear = { courseFilterQuery.writeCourseFilterQuery("") },
            onApply = {
                universityFilter.writeUniversity(courseFilterQuery.readCourseFilterQuery())
                courseFilterOpen.writeFilterSheetOpen(false)
            },
        ) {
            courseFilterSheetContent(universityOptions, courseFilterQuery)
        }
    }
}

private val resultCoreSubjects = mapOf(
    "中國語文" to "中文",
    "英國語文" to "英文",
    "數學" to "數學",
)

private val resultRequiredLevel = Regex("須達第(\\d+)級")

/**
 * Captures a four-digit code and a score with optional decimals, e.g. "1234 課程公式分 45.5" gives
 * "1234" and "45.5".
 */
private val currentCourseScore = Regex("(\\d{4}) 課程公式分 (\\d+(?:\\.\\d+)?)")

/**
 * Matches a number, an optional 至 range and an optional full-width bracketed note, e.g.
 * "20至25.5（x）".
 */
private val numericScoreDisplay = Regex("\\d+(?:\\.\\d+)?(?:至\\d+(?:\\.\\d+)?)?(?:（[^）]+）)?")

private fun MutableState<ResultsSection>.readSection(): ResultsSection = value

private fun MutableState<String?>.readCourseKey(): String? = value

private fun MutableState<String>.readSchoolQuery(): String = value

private fun MutableState<String>.readUniversity(): String = value

private fun MutableState<Boolean>.readFilterSheetOpen(): Boolean = value

private fun MutableState<Boolean>.writeFilterSheetOpen(open: Boolean) { value = open }

private fun MutableState<String>.readCourseFilterQuery(): String = value
