/*
 * Turns an analysis JSON object into the results screens. The first NativeResultsScreen parses
 * rows, summary, bandA and bandB into ResultCourse lists and picks a section. It then either fills
 * a lazy grid through resultsGridItems or, when a saved course key resolves to a course with a
 * row, shows NativeCourseDetails instead. Section, selected key and both filters live in saveable
 * MutableStates that the grid writes and the screen reads back on its next composition. Pure
 * helpers derive the card facts (requirement, formula score, historical gap) and flatten JSON into
 * display lines with nativeReadable and courseEvidenceLines, while source links must pass
 * isNativeExternalLink before openNativeExternalLink starts a view intent. NativeResultsAnalysis
 * runs the engine once per snapshot or retry and only then hands the result to its content.
 */
package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.util.Locale
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every list is derived from analysis, so callers swap the JSON object and callbacks while
 * navigation state stays here. The detail view and the grid are exclusive: a resolvable course key
 * composes the details and returns before the grid or the filter sheet is composed.
 */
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
    val copy = LocalAppCopy.current
    val english = LocalAppLanguage.current == AppLanguage.English
    // Parsed once per analysis value; universityOptions and filteredRows below depend on this list
    // through their own remember keys.
    val rows = remember(analysis) { analysis.optJSONArray("rows").nativeObjects() }
    // A missing summary becomes an empty object, so the header, the score summary and the channel
    // check read nothing instead of hitting null.
    val summary = analysis.optJSONObject("summary") ?: JSONObject()
    // JUPAS is detected only by a channel whose key is exactly "JUPAS"; a summary without channels
    // yields false.
    val hasJupas = summary.optJSONArray("channels").nativeObjects().any { it.nativeText("key") == "JUPAS" }
    // A request to open on courses is honoured only when JUPAS results exist; otherwise the screen
    // starts on the summary.
    val startSection = if (startOnCourses && hasJupas) ResultsSection.Courses else ResultsSection.Summary
    // Keyed on startSection, so when the start section changes the saved section is reset to the
    // new start instead of being kept.
    val section = rememberSaveable(startSection) { mutableStateOf(startSection) }
    // Sections other than the summary are only reachable when JUPAS results exist.
    val safeSection = if (hasJupas) section.readSection() else ResultsSection.Summary
    // Null means no course is open; a non-null key is looked up again on every composition, in the
    // list of the current section.
    val selectedCourseKey = rememberSaveable { mutableStateOf<String?>(null) }
    // The applied text filter for the course list; it is stored as typed and trimmed only when
    // filtering.
    val schoolFilter = rememberSaveable { mutableStateOf("") }
    // The applied university code; an empty string means all universities.
    val universityFilter = rememberSaveable { mutableStateOf("") }
    val courseFilterOpen = rememberSaveable { mutableStateOf(false) }
    // Draft university choice edited inside the filter sheet; it reaches universityFilter only
    // when the sheet is applied.
    val courseFilterQuery = rememberSaveable { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    // Keeps saveable state per section name, so each section's grid scroll position survives
    // switching between sections.
    val sectionStateHolder = rememberSaveableStateHolder()

    val bandA = analysis.optJSONObject("bandA")
    val bandB = analysis.optJSONObject("bandB")
    // Each recommendation keeps its row, label badge, reference entries and benchmark; when the
    // reasons array yields no strings, the single reason value is flattened instead.
    val bandARecommendations = remember(bandA) {
        bandA?.optJSONArray("recommendations").nativeObjects().map {
            ResultCourse(
                row = it.optJSONObject("row"),
                badge = it.nativeText("label"),
                reasons = it.optJSONArray("reasons").nativeStrings()
                    .ifEmpty { nativeReadable(it.opt("reason")) },
                references = it.optJSONArray("referenceEntries").nativeObjects(),
                benchmark = it.optJSONObject("benchmark"),
            )
        }
    }
    // Also keyed on copy and english, because the slot reasons built by bandBCourseReasons are
    // worded per language.
    val bandBSlots = remember(bandB, copy, english) {
        bandB?.optJSONArray("slots").nativeObjects().map {
            val candidate = it.optJSONObject("candidate")
            // A slot without its own row shows the candidate object as its row, so it can still be
            // keyed and opened.
            val row = it.optJSONObject("row") ?: candidate
            // An empty position becomes null, so the badge falls back to "Band B"; position "4"
            // gives the badge "第 4 志願".
            val position = it.nativeText("position").takeIf(String::isNotEmpty)
            // The slot's own reason lines come first, followed by the generated Band B explanation
            // lines.
            ResultCourse(
                row = row,
                badge = position?.let { item -> "第 $item 志願" } ?: "Band B",
                reasons = nativeReadable(it.opt("reason")) + bandBCourseReasons(candidate, copy, english),
                bandBCandidate = candidate,
            )
        }
    }
    // The key is matched against the list of the visible section: Band A and Band B by their row
    // key, every other section against the raw rows. A key that is not found in that list yields
    // null, and the grid shows again.
    val selectedCourse = selectedCourseKey.readCourseKey()?.let { key ->
        when (safeSection) {
            ResultsSection.BandA -> bandARecommendations.firstOrNull { it.row?.nativeText("key") == key }
            ResultsSection.BandB -> bandBSlots.firstOrNull { it.row?.nativeText("key") == key }
            else -> rows.firstOrNull { it.nativeText("key") == key }?.let(::ResultCourse)
        }
    }

    // Back first closes an open course, and only with no course open does it return to the start
    // section; at the start section with nothing open the handler is disabled, so the system back
    // applies.
    BackHandler(enabled = selectedCourse != null || safeSection != startSection) {
        if (selectedCourse != null) selectedCourseKey.writeCourseKey(null) else section.writeSection(startSection)
    }

    // A course whose row is null never opens details, even when its key is saved.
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
        // Returning here skips composing the grid and the filter sheet while the details are on
        // screen.
        return
    }
    // Pairs each university code with its display name, falling back to the code when the name is
    // empty. Rows without a code are skipped and only the first name per code is kept: rows
    // (A,"Alpha"), (A,""), (B,"") give [(A,Alpha), (B,B)].
    val universityOptions = remember(rows) {
        rows.mapNotNull {
            val code = it.nativeText("university").takeIf(String::isNotEmpty) ?: return@mapNotNull null
            code to it.nativeText("universityName").ifEmpty { code }
        }.distinctBy { it.first }
    }
    val selectedSchoolFilter = schoolFilter.readSchoolQuery()
    val selectedUniversityFilter = universityFilter.readUniversity()
    val normalizedSchoolFilter = selectedSchoolFilter.trim()
    // A row passes when it matches the applied university (or none is set) and, for a non-blank
    // query, one of five fields contains the trimmed query ignoring case, in its raw or translated
    // text. The query " cs " matches a category "CS Studies".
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

    // The section name is the holder key, so each section gets its own remembered grid state.
    sectionStateHolder.SaveableStateProvider(safeSection.name) {
        val listState = rememberLazyGridState()
        // The filtered rows, not all rows, go to the grid, so the course count and the cards
        // reflect both filters.
        NativeCourseGrid(
            state = listState,
        ) { resultsGridItems(safeSection, analysis, bandA, bandARecommendations, bandBSlots, filteredRows, summary, hasJupas, section, onReport, onPlanning, onPathways, selectedCourseKey, bandB, focusManager, schoolFilter, universityOptions, universityFilter, courseFilterQuery, courseFilterOpen, onOpenFavorites, onOpenComparison) }
    }
    // The sheet is composed only on the courses section. Reset clears just the draft; the applied
    // filter changes on Apply, which also closes the sheet.
    if (courseFilterOpen.readFilterSheetOpen() && safeSection == ResultsSection.Courses) {
        NativeCourseFilterSheet(
            title = "篩選院校",
            onDismiss = { courseFilterOpen.writeFilterSheetOpen(false) },
            onReset = { courseFilterQuery.writeCourseFilterQuery("") },
            onApply = {
                universityFilter.writeUniversity(courseFilterQuery.readCourseFilterQuery())
                courseFilterOpen.writeFilterSheetOpen(false)
            },
        ) {
            courseFilterSheetContent(universityOptions, courseFilterQuery)
        }
    }
}

/**
 * Maps the exact check labels of the three core subjects to the short names used in the
 * requirement line, in this order.
 */
private val resultCoreSubjects = mapOf(
    "中國語文" to "中文",
    "英國語文" to "英文",
    "數學" to "數學",
)

/**
 * Captures the required level digits from a check detail: "須達第3級" yields "3".
 */
private val resultRequiredLevel = Regex("須達第(\\d+)級")

/**
 * The whole text must match: a four-digit year, the fixed phrase, then an integer or decimal
 * score, captured as groups 1 and 2.
 */
private val currentCourseScore = Regex("(\\d{4}) 課程公式分 (\\d+(?:\\.\\d+)?)")

/**
 * Accepts a plain number, an optional 至 range and an optional trailing note in full-width
 * brackets, such as "28至30.5"; courseScore treats any other display as non-numeric.
 */
private val numericScoreDisplay = Regex("\\d+(?:\\.\\d+)?(?:至\\d+(?:\\.\\d+)?)?(?:（[^）]+）)?")

private fun MutableState<ResultsSection>.readSection(): ResultsSection = value

private fun MutableState<String?>.readCourseKey(): String? = value

private fun MutableState<String>.readSchoolQuery(): String = value

private fun MutableState<String>.readUniversity(): String = value

private fun MutableState<Boolean>.readFilterSheetOpen(): Boolean = value

private fun MutableState<Boolean>.writeFilterSheetOpen(open: Boolean) { value = open }

private fun MutableState<String>.readCourseFilterQuery(): String = value

// Fills the results grid: the section navigation header, then the content of the selected section.
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
private fun LazyGridScope.resultsScreenSection(
    section: ResultsSection,
    results: JSONObject,
    bandA: JSONObject?,
    bandACourses: List<ResultCourse>,
    bandBCourses: List<ResultCourse>,
    courseSearchResults: List<JSONObject>,
    plan: JSONObject,
    showSectionChips: Boolean,
    sectionState: MutableState<ResultsSection>,
    onContinue: () -> Unit,
    onChangeSelection: () -> Unit,
    onReset: () -> Unit,
    openedCourse: MutableState<Any?>,
    bandBInfo: JSONObject?,
    manager: FocusManager,
    searchState: MutableState<String>,
    recentQueries: List<String>,
    selectionMode: MutableState<Boolean>,
    selectedCourseIds: MutableState<Set<String>>,
    courseState: MutableState<Set<String>>,
    onSearch: () -> Unit,
    onCalculateSelected: () -> Unit,
    enabled: Boolean,
) {
    // The navigation header is always the first grid item; the intro appears only on the summary
    // section and the chips only when showSectionChips is true.
    courseHeader(key = "results-navigation") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (section == ResultsSection.Summary) {
                val snapshot = nativeText(plan, "snapshotText")
                PageIntro(
                    eyebrow = "我的升學規劃",
                    title = snapshot.ifEmpty { nativeText(plan, "academicYear") },
                )
            }
            if (showSectionChips) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips write sectionState directly, and the caller reads the new section on
                    // its next composition.
                    ResultsSection.entries.forEach { item ->
                        FilterChip(
                            selected = section == item,
                            onClick = { sectionState.value = item },
                            label = { Text(item.label) },
                        )
                    }
                }
            }
        }
    }

    // Each section adds its header items before any course items, so header keys stay fixed per
    // section.
    when (section) {
        ResultsSection.Summary -> {
            courseHeader(key = "confirmed-scores") {
                NativeScoreSummary(plan)
            }

            courseHeader(key = "planning-links") {
                WorkspaceCard {
                    Text("按已確認資料繼續", style = MaterialTheme.typography.titleMedium)
                    Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("告訴我怎麼填") }
                    OutlinedButton(onClick = onChangeSelection, modifier = Modifier.fillMaxWidth()) { Text("改課程與成績") }
                    OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text("重新開始") }
                }
            }

            // Notice lines come from the results object, not the plan, and the card is skipped
            // when there are none.
            val notices = nativeStrings(results.optJSONArray("preferenceNotices"))
            if (notices.isNotEmpty()) {
                courseHeader(key = "preference-notices") { NativeFactsCard("配對偏好說明", notices) }
            }
        }

        ResultsSection.BandA -> {
            // Assumption lines are flattened from whatever shape bandA holds; a null bandA gives
            // none.
            val assumptions = nativeReadable(bandA?.opt("assumptions"))
            courseHeader(key = "band-a-intro") {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("衝、穩、保按已選偏好及往年同口徑取錄資料配對。", style = MaterialTheme.typography.bodyMedium)
                    assumptions.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                }
            }
            // The empty card takes the place of course items, since the items call below then adds
            // nothing.
            if (bandACourses.isEmpty()) {
                courseHeader(
                    key = "band-a-empty",
                    content = { SoftSectionCard("Band A 暫時未有課程", "請返回課程與成績補充資料，再重新生成結果。") },
                )
            }
            // Lazy grid keys must be unique across the whole grid, so two Band A courses with the
            // same key would throw. No key may equal a header key such as "band-a-intro".
            items(
                items = bandACourses,
                key = { it.row?.nativeText("key") ?: it.courseCode },
            ) { course ->
                CourseTile(course.badge, "${course.courseCode} ${course.level} ${course.name}", "成績大概是：${course.achievement}", openedCourse.value == course) {
                    // Tapping stores the course object itself in openedCourse rather than a key,
                    // and the tile shows as selected while openedCourse holds it.
                    openedCourse.value = course
                }
            }
        }

        ResultsSection.BandB -> {
            courseHeader(key = "band-b-intro") {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("第 4 至 6 志願的補充選擇。提交前請按實際就讀意願排列。", style = MaterialTheme.typography.bodyMedium)
                    // The direction hint is shown only when the flag is true; a missing bandBInfo
                    // or flag shows nothing.
                    if (bandBInfo?.optBoolean("directionSelectionRequired") == true) Text("選擇具體學科方向後才可配對 Band B。", style = MaterialTheme.typography.bodySmall)
                    // Lines from the five note fields are joined in this order, and repeated text
                    // is shown once.
                    listOf("status_text", "explanation", "summary", "notes", "assumptions")
                        .flatMap { nativeReadable(bandBInfo?.opt(it)) }
                        .distinct()
                        .forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                }
            }
            if (bandBCourses.isEmpty()) {
                courseHeader(
                    key = "band-b-empty",
                    content = { SoftSectionCard("Band B 暫時未有課程", "你可以返回成績區再補充或確認資料。") },
                )
            }
            // Band B is keyed the same way, so keys must be unique here too and must not
            // match any header key.
            items(
                items = bandBCourses,
                key = { it.row?.nativeText("key") ?: it.courseCode },
            ) { course ->
                CourseTile(course.badge, "${course.courseCode} ${course.level} ${course.name}", "成績大概是：${course.achievement}", openedCourse.value == course) {
                    // Band B tiles store the course the same way as Band A tiles.
                    openedCourse.value = course
                }
            }
        }

        ResultsSection.Courses -> {
            courseHeader(key = "course-search") {
                // The panel reads the query from searchState and writes edits back. Clearing
                // empties both the selected ids and the course set together. A recent query
                // replaces the text, drops keyboard focus and searches at once.
                NativeCourseSearchPanel(
                    enabled = enabled,
                    query = searchState.value,
                    onQueryChange = { searchState.value = it },
                    onSearch = onSearch,
                    selectionMode = selectionMode.value,
                    resultCount = courseSearchResults.size,
                    onSelectionModeChange = { selectionMode.value = it },
                    onClearSelections = { clearAllResultSelections(selectedCourseIds, courseState) },
                    onCalculateSelected = onCalculateSelected,
                    recentQueries = recentQueries,
                    onRecentQueryClick = { query ->
                        searchState.value = query
                        manager.clearFocus()
                        onSearch()
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The empty hint shows whenever the result list is empty, both before and after a
            // search.
            if (courseSearchResults.isEmpty()) {
                courseHeader(
                    key = "course-search-empty",
                    content = { SoftSectionCard("尚未有課程結果", "輸入科目名、課程名或課程編號後搜尋，可同時建立多個選項。") },
                )
            }
            // Keyed by each course's key, so keys must be unique in the grid. Tiles take level,
            // title and detail straight from the course JSON, without translation.
            items(
                items = courseSearchResults,
                key = { course -> nativeText(course, "key") },
            ) { course ->
                CourseTile(nativeText(course, "level"), nativeText(course, "title"), nativeText(course, "detail"), openedCourse.value == course, { openedCourse.value = course })
            }
        }
    }
}

/**
 * A second results screen over a plain course list, where search text and institution choice
 * filter the list and the count line shows the filtered size. Its state uses remember, not
 * rememberSaveable, so it resets on configuration change.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NativeResultsScreen(
    institutions: List<Pair<String, String>>,
    courses: List<AdmissionCourse>,
    inlineFilters: Boolean,
    onRefresh: (() -> Unit)?,
    onOpenSaved: (() -> Unit)?,
) {
    // Starts on the course section; the other chips only switch away from the search panel.
    var section by remember { mutableStateOf(ResultsSection.Courses) }
    var search by remember { mutableStateOf("") }
    var institution by remember { mutableStateOf("") }
    var filtersOpen by remember { mutableStateOf(false) }
    var courseFilter by remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Recomputed on every composition from the current search text and institution.
    val visibleCourses = filterCourses(courses, search, institution)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ResultsSection.entries.forEach { option ->
                FilterChip(selected = section == option, onClick = { section = option }, label = { Text(option.label) })
            }
        }
        // Only the course section has content here; the other sections show just the chips.
        if (section == ResultsSection.Courses) {
            Surface {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("搜尋課程") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                        singleLine = true,
                    )
                    // Inline mode shows the institution chips directly and applies a choice at
                    // once; otherwise a button opens the sheet.
                    if (inlineFilters) {
                        InstitutionFilters(institutions, institution) { institution = it }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button is hidden when there are no institutions to choose from.
                        if (!inlineFilters && institutions.isNotEmpty()) {
                            // The sheet starts from the currently applied institution.
                            OutlinedButton(onClick = {
                                focus.clearFocus()
                                courseFilter = institution
                                filtersOpen = true
                            }) {
                                // The count in the label is 1 whenever an institution is applied,
                                // since only one can be chosen.
                                Text(if (institution.isBlank()) "篩選院校" else "篩選院校（1）")
                            }
                        }
                        onRefresh?.let { TextButton(onClick = it) { Text("重新整理") } }
                        onOpenSaved?.let { TextButton(onClick = it) { Text("已儲存") } }
                    }
                    // Shows the institution's name before the count when the applied code is in
                    // the list, as "Alpha · 12 個課程"; an unknown code shows only the count.
                    val institutionName = institutions.firstOrNull { it.first == institution }?.second
                    val countLabel = "${visibleCourses.size} 個課程"
                    Text(
                        if (institutionName != null) "$institutionName · $countLabel" else countLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
    // The sheet edits courseFilter and only Apply copies it into institution; dismissing keeps the
    // applied institution.
    if (filtersOpen) {
        NativeCourseFilterSheet(
            title = "篩選院校",
            onDismiss = { filtersOpen = false },
            onReset = { courseFilter = "" },
            onApply = {
                institution = courseFilter
                filtersOpen = false
            },
        ) {
            InstitutionFilters(institutions, courseFilter) { courseFilter = it }
        }
    }
}

/**
 * Holds the course query parsed from a parameter map by nativeCourseQueryState, with alternative
 * parameter names already resolved.
 */
data class NativeCourseQueryState(
    val rawLevels: List<String>,
    val rawLevelInput: String,
    val score: String,
    val searchText: String,
    val userTerm: String,
    val option: String,
    val source: String
)

/**
 * An empty selection stands for all institutions, so the all chip is selected exactly when
 * selected is empty, and choosing it reports "".
 */
@Composable
private fun InstitutionFilters(
    institutions: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The all chip's label is translated through the current catalog.
        FilterChip(
            selected = selected.isEmpty(),
            onClick = { onSelect("") },
            label = { Text(LocalAppCopy.current.allInstitutions) }
        )
        institutions.forEach { (code, label) ->
            FilterChip(
                selected = selected == code,
                onClick = { onSelect(code) },
                label = { Text(label) }
            )
        }
    }
}

/**
 * Shows the grade list, a divider, the metric list and an optional profile line, all read from one
 * summary object.
 */
@Composable
@Suppress("DEPRECATION")
private fun NativeScoreSummary(summary: JSONObject) {
    val catalog = LocalAppCopy.current
    WorkspaceCard {
        Text(
            "已確認成績",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() }
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // A grade is shown only when both its name (label, else subject) and its result
            // (grade, else value) are non-empty; both parts are translated.
            nativeObjects(summary.optJSONArray("grades")).forEach { grade ->
                val name = grade.nativeText("label").ifEmpty { grade.nativeText("subject") }
                val result = grade.nativeText("grade").ifEmpty { grade.nativeText("value") }
                if (name.isNotEmpty() && result.isNotEmpty()) {
                    Text("${catalog.translate(name)} ${catalog.translate(result)}")
                }
            }
        }
        HorizontalDivider()
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Metrics are shown as given, label above display, without translation.
            nativeObjects(summary.optJSONArray("metrics")).forEach { metric ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(metric.nativeText("label"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(metric.nativeText("display"), style = MaterialTheme.typography.titleLarge)
                }
            }
        }
        val profileText = summary.nativeText("profileText")
        if (profileText.isNotEmpty()) {
            Text(profileText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Builds one marker per offer that has usable bounds and draws them with TuteMap; with no usable
 * offer it shows the fallback text instead.
 */
@Composable
@Suppress("DEPRECATION")
private fun NativeTutePreview(offers: List<JSONObject>, studentRankPercent: Double?) {
    WorkspaceCard {
        Text(LocalAppCopy.current.tutePositionTitle, style = MaterialTheme.typography.titleMedium)
        // Values that are not JSON numbers, or are NaN or infinite, count as missing.
        val markers = offers.mapNotNull { offer ->
            val lower = offer.nativeFiniteNumber("tutePercentLower")
            val upper = offer.nativeFiniteNumber("tutePercentUpper")
            val deadline = offer.nativeFiniteNumber("deadlineRank")
            // Offers missing either bound are dropped, while a missing deadline stays null. A rank
            // that does not parse as an integer becomes 1, so such offers sort among the first
            // ranked.
            if (lower == null || upper == null) null else TuteMapMarker(
                institutionCode = offer.nativeText("institutionCode"),
                courseCode = offer.nativeText("courseCode"),
                rank = offer.nativeText("offerRank").toIntOrNull() ?: 1,
                deadlineRank = deadline,
                lower = lower,
                upper = upper
            )
        }
        if (markers.isEmpty()) {
            Text(LocalAppCopy.current.tutePositionFallback, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Ends the card body early, so no map is drawn for an empty marker list.
            return@WorkspaceCard
        }
        TuteMap(markers = markers, studentRankPercent = studentRankPercent, capacityLevel = null)
    }
}

/**
 * Levels are split on commas, trimmed, upper-cased, kept only when known, and de-duplicated in
 * first-seen order: "5*, 3,x,3" gives ["5*","3"]. For the other fields the first key present wins
 * even when its value is empty; only the last alternative falls back to an empty string.
 */
private fun nativeCourseQueryState(params: Map<String, String>): NativeCourseQueryState =
    NativeCourseQueryState(
        rawLevels = params["levels"].orEmpty().split(',').map { it.trim().uppercase(Locale.ROOT) }
            .filter { it in NATIVE_COURSE_LEVELS }.distinct(),
        rawLevelInput = params["dse_input"] ?: params["raw_levels"].orEmpty(),
        score = params["score"].orEmpty(),
        searchText = params["q"].orEmpty(),
        userTerm = params["user_term"] ?: params["institution_term"] ?: params["al_courses_terms"] ?: params["terms"].orEmpty(),
        option = params["option"] ?: params["al_courses_option"].orEmpty(),
        source = params["al_courses_source"] ?: params["source"].orEmpty()
    )

/**
 * Clamps to 0..100 and rounds to one decimal with kotlin.math.round, which sends halves to the
 * even integer: 12.25 becomes 122.5, rounds to 122 and gives 12.2. An input of 130 gives 100.0,
 * and NaN or infinity gives 0.0.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun Double.nativeDsePercent(): Double =
    if (isFinite()) round(coerceIn(0.0, 100.0) * 10.0) / 10.0 else 0.0

/**
 * A result with no row becomes a facts card of its reasons, or a no-recommendation line. Otherwise
 * the row's name, metadata, badge and three facts fill a compact card whose details action passes
 * the row key to openDetail.
 */
@Composable
internal fun NativeResultCard(course: ResultCourse, openDetail: (String) -> Unit) {
    val row = course.row
    if (row == null) {
        NativeFactsCard(course.badge, course.reasons.ifEmpty { listOf("暫未有符合條件的推薦。") })
        return
    }
    val copy = LocalAppCopy.current
    val english = LocalAppLanguage.current == AppLanguage.English
    val name = resultCourseName(row, copy, english)
    val metadata = resultMetadata(row, copy)
    // A blank badge falls back to the label of the row's lifecycle object, and then to an empty
    // string.
    val badge = course.badge.ifBlank { row.optJSONObject("lifecycle")?.let { nativeText(it, "label") }.orEmpty() }
    val requirement = courseRequirement(row, copy)
    val score = courseScore(row, course.bandBCandidate, copy)
    val history = courseHistory(course, copy)
    // Remembered per row and callback, so the card gets the same lambda across recompositions.
    val openCourse = remember(row, openDetail) { { openDetail(nativeText(row, "key")) } }
    CompactCourseCard(
        title = name,
        metadata = metadata,
        badge = badge,
        requirement = requirement,
        score = score,
        history = history,
        onDetails = openCourse
    )
}

// In English, falls back to the row's English name when the catalog has no translation.
private fun resultCourseName(row: JSONObject, copy: AppTextCatalog, english: Boolean): String {
    val rawName = row.nativeCourseName()
    val translatedName = copy.translate(rawName)
    // A translation equal to the raw name means the catalog had none. In English the row's English
    // name is used then, or the raw name if that is blank too.
    return if (english && translatedName == rawName) {
        nativeText(row, "englishName").ifBlank { rawName }
    } else {
        translatedName
    }
}

/**
 * Joins code, institution and category with " · ", each with its own fallback keys; empty parts
 * are dropped and the rest translated. A row with code "X1" and university "U" but no category
 * gives "X1 · U" before translation.
 */
private fun resultMetadata(row: JSONObject, copy: AppTextCatalog): String =
    listOf(
        nativeText(row, "code").ifEmpty { nativeText(row, "programmeCode") },
        nativeText(row, "universityName").ifEmpty { nativeText(row, "university") }
            .ifEmpty { nativeText(row, "institution") },
        nativeText(row, "category")
    )
        .filter(String::isNotEmpty)
        .map(copy::translate)
        .joinToString(" · ")

/**
 * Builds the requirement fact: core subject levels from the eligibility checks when any are found,
 * otherwise a minimum requirement label or a generic hint, plus status notes.
 */
private fun courseRequirement(row: JSONObject, copy: AppTextCatalog): NativeCourseFact {
    val eligibility = row.optJSONObject("eligibility")
    val checks = nativeObjects(eligibility?.optJSONArray("checks"))
    // For each core subject in map order, the first check whose label equals it and whose detail
    // states a level gives one entry. A check "數學" with detail "須達第3級" gives the formatted "數學 3
    // 級".
    val coreLevels = resultCoreSubjects.mapNotNull { (code, label) ->
        checks.firstNotNullOfOrNull { check ->
            val level = resultRequiredLevel.find(nativeText(check, "detail"))
            if (code == nativeText(check, "label") && level != null) {
                copy.format("{0} {1} 級", label, level.groupValues[1])
            } else {
                null
            }
        }
    }
    // Only the statuses "unmet" and "review" add a note; any other or missing status adds none.
    val unmet = when (eligibility?.let { nativeText(it, "status") }) {
        "unmet" -> "部分學術要求未達"
        "review" -> "部分科目或資格待核對"
        else -> ""
    }
    // Without core subject levels, fall back to the listed minimum requirement or a generic hint.
    val minimum = coreLevels.joinToString(" · ").ifEmpty {
        val facts = row.optJSONObject("admissionFacts")
        // Takes the first requirement of kind "minimum" with non-blank text and shows its label; a
        // blank label counts as no match. With no match, the presence of institution facts decides
        // between pointing to the institution and course requirements or marking them as pending.
        nativeObjects(facts?.optJSONArray("requirements"))
            .firstOrNull { nativeText(it, "kind") == "minimum" && nativeText(it, "text").isNotBlank() }
            ?.let { nativeText(it, "label").takeIf(String::isNotBlank) }
            ?.let { copy.format("詳情列有{0}", it) }
            ?: if (row.optJSONObject("institutionFacts") != null) {
                "查看院校及課程要求"
            } else {
                "課程要求待核對"
            }
    }
    // The elective note is added only alongside core levels, and only when a check label starts
    // with 指定.
    val optional = if (coreLevels.isNotEmpty() &&
        checks.any { nativeText(it, "label").startsWith("指定") }
    ) {
        "另有指定選修要求"
    } else {
        ""
    }
    // Status notes are translated and joined with " · "; status is empty when neither note
    // applies.
    val status = listOf(unmet, optional)
        .filter(String::isNotEmpty)
        .map(copy::translate)
        .joinToString(" · ")
    return NativeCourseFact("官方入學要求", minimum, status)
}

/**
 * Tries four sources in a fixed order and returns the first that yields a score: the current
 * formula's display, a full-match score text, a numeric scoreDisplay with a formula label, then
 * the Band B calculated score. If none yields a score, it says pending or not computable.
 */
private fun courseScore(
    row: JSONObject,
    bandBCandidate: JSONObject?,
    copy: AppTextCatalog
): NativeCourseFact {
    val formula = row.optJSONObject("currentFormula")
    // A formula object with a blank display does not end the search; the next source is tried.
    if (formula != null) {
        val display = nativeText(formula, "scoreDisplay")
        if (display.isNotBlank()) {
            return NativeCourseFact(
                "我的公式分",
                copy.translate(display),
                copy.format("{0} 年課程公式", nativeText(formula, "year"))
            )
        }
    }
    val currentText = nativeText(row, "currentScoreText")
    // The year and score come from the regex groups, so this score string is shown untranslated.
    currentCourseScore.matchEntire(currentText)?.let { match ->
        return NativeCourseFact(
            "我的公式分",
            match.groupValues[2],
            copy.format("{0} 年課程公式", match.groupValues[1])
        )
    }
    val scoreDisplay = nativeText(row, "scoreDisplay")
    val formulaLabel = nativeText(row, "formulaLabel")
    // Both a numeric-looking display and a non-empty formula label are needed; text such as a
    // pending notice fails the regex.
    if (scoreDisplay.matches(numericScoreDisplay) && formulaLabel.isNotEmpty()) {
        return NativeCourseFact(
            "我的公式分",
            copy.translate(scoreDisplay),
            copy.translate(formulaLabel)
        )
    }
    val comparison = bandBCandidate?.optJSONObject("comparison")
    // Only Band B candidates carry this comparison, so ordinary rows go on to the final fallback.
    val calculated = comparison?.let { it.courseNumber("calculatedScore") }
    if (calculated != null) {
        return NativeCourseFact(
            "我的公式分",
            calculated.courseNumberText(),
            copy.format("{0} 年公式", nativeText(comparison, "formulaYear"))
        )
    }
    // The value says pending when the score text contains 待核對 and not computable otherwise; this
    // fact has no note.
    return NativeCourseFact(
        "我的公式分",
        if (currentText.contains("待核對")) "待核對" else "暫未能計算"
    )
}

// Part of the native results helpers: builds the historical cut-off comparison for a course
// and the list of band B course reasons shown to the user.
 
private fun courseHistory(course: ResultCourse, copy: AppTextCatalog): NativeCourseFact {
    // With no row there is nothing to compare, so the fixed no-data fact is returned at once.
    val row = course.row
        ?: return NativeCourseFact("往年取錄差距", "暫無可比較分數")
    // The Band B comparison is preferred when it has a year and both numbers, and it always
    // compares against the official median.
    val bandBfacts = course.bandBCandidate?.optJSONObject("comparison")
    bandBfacts?.let {
        val year = nativeText(it, "cohortYear")
        val value = it.courseNumber("calculatedScore")
        val reference = it.courseNumber("officialMedian")
        if (year.isNotEmpty() && value != null && reference != null) {
            return historicalGap(
                year,
                nativeText(it, "formulaYear"),
                "中位數",
                value,
                reference,
                copy
            )
        }
    }
    // The direct comparison is used only when it is marked as built on the unified table basis.
    val direct = row.optJSONObject("comparison")
    if (direct?.optBoolean("unified_table_basis") == true) {
        val year = nativeText(direct, "cohort_year")
        val formulaYear = nativeText(direct, "formula_year")
        val value = direct.courseNumber("calculated_score")
        // The badge picks the preferred benchmark: 衝 compares with the lower quartile, 保 with the
        // upper quartile, anything else with the median.
        val category = when (course.badge) {
            "衝" ->
                "lower_quartile" to "下四分位數"
            "保" ->
                "upper_quartile" to "上四分位數"
            else ->
                "median" to "中位數"
        }
        // An inferred benchmark replaces the table figures entirely with its own value.
        val reference = course.benchmark?.optBoolean("inferred") == true
        // The preferred field is tried first, then median, lower quartile and upper quartile. A 衝
        // course whose lower quartile is missing but whose median is present compares with the
        // median.
        val comparison = listOf(
            category,
            "median" to "中位數",
            "lower_quartile" to "下四分位數",
            "upper_quartile" to "上四分位數"
        ).firstNotNullOfOrNull { (field, label) ->
            direct.courseNumber(field)?.let { label to it }
        }
        // When the benchmark is inferred but has no value, adjusted is null and the code falls
        // through to the history list, even if the table had a figure.
        val adjusted = if (reference) {
            course.benchmark?.let { benchmark ->
                benchmark.courseNumber("value")?.let { "推算上四分位數" to it }
            }
        } else {
            comparison
        }
        // A year, a calculated score and a reference are all needed; otherwise the history list is
        // tried.
        if (year.isNotEmpty() && value != null && adjusted != null) {
            return historicalGap(
                year,
                formulaYear,
                adjusted.first,
                value,
                adjusted.second,
                copy,
                reference
            )
        }
    }
    // Sorted newest cohort first. optInt gives 0 for a missing or non-numeric year, so those
    // entries sort last.
    val latest = nativeObjects(row.optJSONArray("history"))
        .sortedWith { first, second ->
            compareValues(
                second.optInt("cohort_year"),
                first.optInt("cohort_year")
            )
        }
        .firstNotNullOfOrNull { item ->
            if (nativeText(item, "score_status") != "available") {
                // Only years whose score status is exactly "available" are considered.
                return@firstNotNullOfOrNull null
            }
            // Within a year, the first metric with a numeric value is used.
            val metric = nativeObjects(item.optJSONArray("metrics"))
                .firstOrNull { it.courseNumber("value") != null }
                ?: return@firstNotNullOfOrNull null
            val year = nativeText(item, "cohort_year")
            val value = metric.courseNumber("value")?.courseNumberText()
            if (year.isEmpty() || value == null) {
                return@firstNotNullOfOrNull null
            }
            // This fallback shows the raw figure without a gap, and its note says it cannot be
            // compared on the same basis.
            NativeCourseFact(
                copy.format("{0} 年取錄資料", year),
                copy.translate(nativeText(metric, "label")) + " " + value,
                "未能同口徑比較"
            )
        }
    // With no usable history entry, the fixed no-data fact is returned.
    return latest ?: NativeCourseFact("往年取錄差距", "暫無可比較分數")
}

/**
 * Builds the gap fact. The difference is fixed at six decimals with half-up rounding, and its sign
 * picks the wording: a student score of 30.5 against a median of 28 gives 2.5 and the above-median
 * text, while 27 against 28 gives −1, shown as below by 1.
 */
private fun historicalGap(
    year: String,
    formulaYear: String,
    metric: String,
    student: BigDecimal,
    reference: BigDecimal,
    copy: AppTextCatalog,
    inferred: Boolean = false
): NativeCourseFact {
    val gap = student.subtract(reference).setScale(6, RoundingMode.HALF_UP)
    val value = when (gap.signum()) {
        1 ->
            copy.format("高於{0} {1} 分", metric, gap.courseNumberText())
        -1 ->
            copy.format("低於{0} {1} 分", metric, gap.abs().courseNumberText())
        else ->
            copy.format("與{0}相同", metric)
    }
    // The note states the student's score, with the inferred prefix when needed, and names the
    // formula year only when it is set and differs from the cohort year.
    val detail = copy.format(
        if (inferred) {
            "推算值 · 同口徑 {0} 分"
        } else {
            "同口徑 {0} 分"
        },
        student.courseNumberText()
    ) +
        if (
            formulaYear.isNotEmpty() &&
            formulaYear != year
        ) {
            " " + copy.format(
                "· {0} 年公式",
                formulaYear
            )
        } else {
            ""
        }
    return NativeCourseFact(
        copy.format("{0} 年取錄差距", year),
        value,
        detail
    )
}

/**
 * Builds the Band B explanation lines in a fixed order: score basis, the intake count sentence,
 * the matching rule, the policy line, the priority caution, the ranking reminder, then one line
 * per year of band counts. Empty strings from any step are dropped at the end.
 */
private fun bandBCourseReasons(
    candidate: JSONObject?,
    copy: AppTextCatalog,
    english: Boolean
): List<String> {
    // Slots without a candidate get no generated reasons.
    if (candidate == null) {
        return emptyList()
    }
    val comparison = candidate.optJSONObject("comparison")
    val history = candidate.optJSONObject("history")
    return (
        listOfNotNull(
            comparison?.let { nativeText(it, "scoreBasis") },
            history?.takeIf {
                // The count sentence needs the year, the total and the non-A count all present.
                nativeText(it, "selectedYear").isNotEmpty() &&
                    nativeText(it, "nonA").isNotEmpty() &&
                    nativeText(it, "total").isNotEmpty()
            }?.let {
                copy.format(
                    "{0} 年主輪取錄共 {1} 人，其中 Band B 至 E 有 {2} 人。",
                    nativeText(it, "selectedYear"),
                    nativeText(it, "total"),
                    nativeText(it, "nonA")
                )
            },
            "以近期主輪 Band B 至 E 佔比高於 15% 和同口徑官方中位數配對，用於補充 Band A 選擇。",
            nativeObjects(candidate.optJSONArray("policyClaims"))
                .let { claims ->
                    when {
                        // Claims are checked in priority order: explicit Band B support wins over
                        // a reviewed no-restriction claim, and any other claims give a generic
                        // line. No claims give an empty string, which takeIf turns into null. Any
                        // non-empty caution list then adds one fixed line without showing the
                        // cautions themselves.
                        claims.any {
                            it.optBoolean(
                                "explicitOrdinaryBandBSupport"
                            )
                        } ->
                            "官方普通收生資料列明涵蓋 Band B。組別優先及其他要求請按課程規則核對。"
                        claims.any {
                            nativeText(it, "claimClass") ==
                                "reviewed_no_explicit_band_restriction"
                        } ->
                            "已查閱的現行普通收生政策未見明確組別限制。"
                        claims.isNotEmpty() ->
                            "已核對當屆普通收生組別規則，詳見官方來源。"
                        else ->
                            ""
                    }
                }
                .takeIf(String::isNotEmpty),
            nativeStrings(candidate.optJSONArray("priorityCautions"))
                .takeIf { it.isNotEmpty() }?.let {
                    "部分面試、計分獎勵或甄選安排可能優先考慮 Band A。"
                },
            "請按實際就讀意願排列。歷史分數及組別統計僅供規劃參考。"
        ) + nativeObjects(history?.optJSONArray("counts")).mapNotNull {
            // Count entries with a blank year are skipped.
            val year = nativeText(it, "year").takeIf(String::isNotBlank) ?: return@mapNotNull null
            val counts = it.optJSONObject("bandCounts")
            // Every band A to E gets an entry, joined with a comma in English and an enumeration
            // comma otherwise. A band missing from bandCounts, or a null bandCounts, shows "未公布":
            // counts {A:"40", B:"6"} give A 40, B 6, and C to E as unpublished.
            copy.format(
                "{0} 年主輪：{1}",
                year,
                listOf("A", "B", "C", "D", "E").joinToString(
                    if (english) ", " else "、"
                ) { band ->
                    copy.format(
                        "Band {0} {1} 人",
                        band,
                        counts?.let { nativeText(it, band) }
                            .orEmpty()
                            .ifBlank { "未公布" }
                    )
                }
            )
        }
    ).filter(String::isNotEmpty)
}

// Detail screen for a course result: gathers the requirement, formula, history, reference and
// description lines per section, then hands them to the course detail list.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NativeCourseDetails(
    course: ResultCourse,
    row: JSONObject,
    onBack: () -> Unit,
    onChoice: (String) -> Unit,
    onFavorite: (String) -> Unit,
    onCompare: (String) -> Unit,
    onCalendar: (String) -> Unit,
    onInterview: (String) -> Unit,
) {
    val context = LocalContext.current
    val copy = LocalAppCopy.current
    val language = LocalAppLanguage.current
    val isEnglish = language == AppLanguage.English
    // The row key identifies the course to the favourite, compare, choice and interview callbacks;
    // an empty key hides the application tools.
    val id = nativeText(row, "key")
    // The calendar callback gets the course code, falling back to programmeCode.
    val code = nativeText(row, "code").ifEmpty { nativeText(row, "programmeCode") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Plain remember, so the source list collapses again after a configuration change.
    var sourcesExpanded by remember { mutableStateOf(false) }
    val sourceLinks = remember(course, row, copy) { resultSources(course, row, copy) }
    // Built once per course, row and catalog; the map's insertion order is the order of the
    // sections on screen and of the shortcut buttons.
    val sections = remember(course, row, copy) {
        val requirements = row.optJSONObject("requirements")
        val routing = row.optJSONObject("eligibility")
        // Each of the two fact objects contributes its requirement lines, plus a Band-A-only line
        // when flagged, and every line is translated and prefixed with its translated scope.
        val facts = listOf("admissionFacts" to "課程", "institutionFacts" to "院校")
            .flatMap { (key, scope) ->
                val fact = row.optJSONObject(key)
                (courseEvidenceLines(fact?.opt("requirements"), copy) +
                    if (fact?.optBoolean("band_a_only") == true) {
                        listOf("院校只考慮 Band A 志願。")
                    } else {
                        emptyList()
                    }).map { "${copy.translate(scope)} · ${copy.translate(it)}" }
            }
        // Additional requirement lines come before the fact lines, and repeated lines are kept
        // once.
        val requirementLines = (
            courseEvidenceLines(requirements?.opt("additionalLines"), copy) + facts
        ).distinct()
        // Check lines merge eligibility checks, requirement checks and advisory lines, in that
        // order, without repeats.
        val checkLines = (
            courseEvidenceLines(routing?.opt("checks"), copy) +
                courseEvidenceLines(requirements?.opt("checkLines"), copy) +
                courseEvidenceLines(requirements?.opt("advisoryLines"), copy)
            ).distinct()

        val comparison = row.optJSONObject("comparison")
        val current = row.optJSONObject("currentFormula")
        // The first line is the row's score text or, when that is empty, a sentence built from the
        // current formula's year and translated display; blank entries here are removed later.
        val formulaLines = listOf(
            nativeText(row, "currentScoreText").ifEmpty {
                current?.let { facts ->
                    nativeText(facts, "scoreDisplay").takeIf { it.isNotEmpty() }?.let { score ->
                        copy.format("{0} 課程公式分 {1}", nativeText(facts, "year"), copy.translate(score))
                    }
                }.orEmpty()
            },
            current?.let { facts ->
                nativeText(facts, "method").takeIf { it.isNotBlank() }?.let { method ->
                    copy.format("{0} 年課程公式 · {1}", nativeText(facts, "year"), method)
                }
            }.orEmpty(),
            nativeText(row, "formulaLabel"),
            nativeText(row, "formula"),
            comparison?.let { nativeText(it, "population") }.orEmpty(),
            comparison?.let { nativeText(it, "formula_text") }.orEmpty(),
        )
        // The history text is followed by one line per reference, joining its translated label and
        // value with " · "; a reference with neither gives an empty line, which is filtered out.
        val historyLines = listOf(nativeText(row, "historyText")) +
            course.references.map { reference ->
                listOfNotNull(
                    nativeText(reference, "label").takeIf { it.isNotEmpty() },
                    nativeText(reference, "value").takeIf { it.isNotEmpty() },
                ).joinToString(" · ") { copy.translate(it) }
            }
        // Only a benchmark's estimate note is shown; a missing note yields an empty string that is
        // filtered later.
        val benchmarkLines = listOfNotNull(course.benchmark?.let { nativeText(it, "estimate_note") })
        val introduction = listOf("englishName", "description", "descriptionNote").map { nativeText(row, it) }
        // Each practical field is flattened with nativeReadable, whatever its JSON shape.
        val practical = listOf("admissionPlaces", "admissionFacts", "fee", "bandOutcomes", "lifecycle")
            .flatMap { nativeReadable(row.opt(it)) }
        // With no requirement lines, the value from courseRequirement keeps the requirement
        // section present. Blank lines and repeats are then removed and sections left empty are
        // dropped, so every title kept has content.
        mapOf(
            "入學要求" to requirementLines.ifEmpty { listOf(courseRequirement(row, copy).value) },
            "計分方法" to formulaLines,
            "往年取錄" to (historyLines + benchmarkLines),
            "推薦依據" to course.reasons,
            "成績及資格核對" to checkLines,
            "課程介紹" to introduction,
            "課程及報考資料" to practical,
        )
            .mapValues { (_, values) -> values.filter(String::isNotBlank).distinct() }
            .filterValues(List<String>::isNotEmpty)
    }
    // Sources and tools are appended in the same order their items follow the sections, and the
    // shortcut indices depend on that order.
    val categories = sections.keys.toList() + listOfNotNull(
        "資料來源".takeIf { sourceLinks.isNotEmpty() },
        "申請工具".takeIf { id.isNotEmpty() },
    )
    NativeCourseDetailList(
        state = listState,
    ) { stickyHeader { NativeCourseControls(categories, listState, Modifier.background(ZenLinePaperColor)) }
        // Without confidence_final, the row counts as confident when its confidence text contains
        // 高. In English the title is the English name; otherwise it is the code and name.
        item { NativeCourseHeader(course, row.optBoolean("confidence_final", course.award.contains("高")), if (isEnglish) course.programmeEn else nativeCourseDisplayName(row)) }
        // Favourite and compare receive the row key, while the calendar receives the course code.
        item { NativeCourseHero(course, row, id, { onFavorite(id) }, { onCalendar(code) }, { onCompare(id) }) }
        // Item keys are prefixed with "section-", so they cannot collide with the sources and
        // tools items.
        sections.forEach { (title, lines) ->
            item(key = "section-$title") {
                NativeCourseSection(title, lines)
            }
        }
        // Collapsed, only the first source is listed and the button states the total, such as "顯示
        // 4 項資料來源" for four; tapping toggles the full list.
        if (sourceLinks.isNotEmpty()) item(key = "section-Sources") {
            NativeCourseSection(
                "資料來源",
                if (sourcesExpanded) sourceLinks.map { (label, url) -> "$label · $url" }
                else sourceLinks.take(1).map { (label, url) -> "$label · $url" },
                primaryAction = if (sourcesExpanded) "收起資料來源" else "顯示 ${sourceLinks.size} 項資料來源",
                onPrimary = { sourcesExpanded = !sourcesExpanded },
            )
        }
        // The tools need a course key; the interview callback gets the key and name together
        // rather than the bare key.
        if (id.isNotEmpty()) item(key = "section-Application Tools") {
            NativeCourseSection(
                "申請工具",
                listOf("把課程加入選校、比較兩個志願，或用 AI 面試模擬回答具體課程問題。這些操作仍需個人資料與閘門授權。"),
                primaryAction = "加入選校規劃",
                onPrimary = { onChoice(id) },
                secondaryAction = "與另一個課程比較",
                onSecondary = { onCompare(id) },
                tertiaryAction = "模擬該課程面試",
                onTertiary = { onInterview(courseInterviewSeed(row)) },
            )
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

// Builds the lazy list of course details: the title with section shortcuts, the fact
// cards, the official sources and the application actions.
internal fun LazyListScope.nativeCourseDetailList(
    applicationSections: Map<String, List<String>>,
    sourceLinks: List<Pair<String, String>>,
    toolName: String,
    onBack: () -> Unit,
    row: JSONObject,
    copy: AppTextCatalog,
    programmeView: Boolean,
    course: ResultCourse,
    localizedSectionTitles: List<String>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    context: Context,
    linkError: MutableState<Boolean>,
    onAddPlanner: (String) -> Unit,
    onCopyAction: (String) -> Unit,
    onExportCalendar: (String) -> Unit,
    questionPrompt: String,
    onAskQuestion: (String) -> Unit,
    onRemoveDecision: (String) -> Unit
) {
    // The title item holds the back button, name, metadata, fact card and the shortcut row.
    item(key = "course-title") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = onBack) { Text("返回選取方案") }
            // programmeView is passed as the English flag, so it decides whether the English-name
            // fallback applies.
            PageIntro(
                title = resultCourseName(row, copy, programmeView),
                eyebrow = resultMetadata(row, copy)
            )
            // Both facts are recomputed each time this item composes.
            val score = courseScore(row, course.bandBCandidate, copy)
            val history = courseHistory(course, copy)
            WorkspaceCard {
                CourseFactsCard(
                    copy = copy,
                    score = score,
                    history = history
                )
            }
            // Shortcuts that scroll the list to the sections present for this course.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A shortcut appears only for titles present in localizedSectionTitles, and it
                // scrolls to the list item whose index equals that title's position there.
                listOf("入學要求", "計分方法", "往年取錄", "資料來源", "申請工具")
                    .forEach { section ->
                        localizedSectionTitles.indexOf(section)
                            .takeIf { it >= 0 }
                            ?.let {
                                TextButton(onClick = {
                                    coroutineScope.launch { listState.animateScrollToItem(it) }
                                }) { Text(section) }
                            }
                    }
            }
        }
    }
    // Section items are keyed by title, so no title may equal "course-title" or either of the two
    // fixed item keys below.
    applicationSections.forEach { (title, lines) ->
        item(key = title) { NativeFactsCard(title, lines) }
    }
    if (sourceLinks.isNotEmpty()) {
        item(key = "資料來源") {
            WorkspaceCard {
                Text(
                    "官方資料來源",
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium
                )
                // A failed open sets the error flag, and a later successful open clears it again.
                sourceLinks.forEach { (label, target) ->
                    TextButton(onClick = {
                        linkError.value = !openNativeExternalLink(context, target)
                    }) { Text(label) }
                }
                if (linkError.value) {
                    Text(
                        "暫時未能開啟瀏覽器。",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
    // The tools appear only with a non-empty tool name, which every action receives.
    if (toolName.isNotEmpty()) {
        item(key = "申請工具") {
            WorkspaceCard {
                Text(
                    "安排申請",
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium
                )
                Button(onClick = { onAddPlanner(toolName) }, modifier = Modifier.fillMaxWidth()) { Text("加入申請清單") }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onCopyAction(toolName) }) { Text("複製資料") }
                    OutlinedButton(onClick = { onExportCalendar(toolName) }) { Text("匯出") }
                    // The AI button is shown only for a non-blank prompt.
                    if (questionPrompt.isNotBlank()) {
                        OutlinedButton(onClick = { onAskQuestion(questionPrompt) }) { Text("問AI") }
                    }
                    OutlinedButton(onClick = { onRemoveDecision(toolName) }) { Text("自清單刪除") }
                }
            }
        }
    }
}

/**
 * Shows two facts stacked, the first in a larger style. Labels and values are translated; notes
 * are shown as given and only when non-empty.
 */
@Composable
private fun ColumnScope.nativeCourseDetailsContent(catalog:AppTextCatalog,fact:NativeCourseFact,otherFact:NativeCourseFact){
Text(
                                        "${catalog.translate(fact.label)} · ${catalog.translate(fact.value)}",
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    if (fact.note.isNotEmpty()) Text(
                                        fact.note,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    Text(
                                        "${catalog.translate(otherFact.label)} · ${catalog.translate(otherFact.value)}",
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    if (otherFact.note.isNotEmpty()) Text(
                                        otherFact.note,
                                        style = MaterialTheme.typography.bodySmall
                                    )
}

/**
 * Jumps without animation, unlike the shortcuts in nativeCourseDetailList.
 */
private fun nativeCourseDetailsLaunch(scope:CoroutineScope,listState:LazyListState,index:Int){
scope.launch {
                listState.scrollToItem(index)
            }
}

/**
 * Flattens requirement data recursively. Arrays contribute each element's lines; an object with a
 * non-blank label and a different non-blank detail (or text) becomes one translated "label ·
 * detail" line; anything else goes through nativeReadable untranslated. {label:"英文",
 * detail:"須達第3級"} gives "英文 · 須達第3級" before translation.
 */
fun courseEvidenceLines(value:Any?,copy:AppTextCatalog=AppTextCatalog.Empty):List<String> =
when(value){
    is JSONArray->(0 until value.length()).flatMap{courseEvidenceLines(value.opt(it),copy)}
    is JSONObject->{
        val label=nativeText(value,"label")
        val detail=nativeText(value,"detail").ifEmpty{nativeText(value,"text")}
        if(label.isNotBlank()&&detail.isNotBlank()&&label!=detail)
            listOf(copy.translate(label)+" · "+copy.translate(detail))
        else nativeReadable(value)
    }
    else->nativeReadable(value)
}

/**
 * Collects labelled links from the row's sources, the requirement source URLs, and the Band B
 * candidate's comparison, policy and count sources, then keeps only links passing
 * isNativeExternalLink. On a duplicate URL the earlier group's label wins, so a row source keeps
 * its label over a Band B label for the same address.
 */
private fun resultSources(course:ResultCourse,row:JSONObject,copy:AppTextCatalog):List<Pair<String,String>>{
val quality=nativeObjects(row.optJSONArray("sources")).map{source->
val kind=nativeText(source,"kind")
// Unknown or missing kinds share the generic institution label.
val kindLabel=when(kind){
"requirements"->"入學要求"
"intake"->"取錄資料"
"programme"->"院校課程介紹"
"formula"->"計分方法"
"current_formula"->"課程公式來源"
"fee"->"學費資料"
else->"院校資料"
}
// A source with a year is labelled with the year and the kind; without a year, only the kind label
// is translated.
val year=nativeText(source,"year")
(if(year.isEmpty()) copy.translate(kindLabel) else copy.format("{0} 年 {1}",year,kindLabel)) to nativeText(source,"url")
}
// A requirement with a blank label is labelled as an entry requirement, and its link is read from
// source_url.
val requirements=listOf("admissionFacts","institutionFacts").flatMap{
nativeObjects(row.optJSONObject(it)?.optJSONArray("requirements"))
}.map{(nativeText(it,"label").ifBlank{"入學要求"}) to nativeText(it,"source_url")}
val comparison=course.bandBCandidate?.optJSONObject("comparison")
// Missing Band B sources give empty URLs, which fail the link check and are dropped.
val bandB=listOf("Band B 官方取錄參考" to (comparison?.optJSONObject("source")?.let{nativeText(it,"url")}?:""),
 "Band B 官方計分方法" to (comparison?.optJSONObject("formulaSource")?.let{nativeText(it,"url")}?:""))
val admissionPolicy=nativeObjects(course.bandBCandidate?.optJSONArray("policyClaims")).map{
"當屆組別規則" to (it.optJSONObject("source")?.let{source->nativeText(source,"url")}?:"")}
val historical=nativeObjects(course.bandBCandidate?.optJSONObject("history")?.optJSONArray("counts")).map{
copy.format("{0} 年主輪各組別取錄人數",nativeText(it,"year")) to (it.optJSONObject("source")?.let{source->nativeText(source,"url")}?:"")}

// Keep only external links, one entry per URL.
return (quality+requirements+bandB+admissionPolicy+historical)
.filter{isNativeExternalLink(it.second)}
.distinctBy{it.second}
}

/**
 * A card with a heading title and one text per line; an empty list shows only the title.
 */
@Composable
fun NativeFactsCard(title:String,lines:List<String>){
WorkspaceCard{
Text(title,
modifier=Modifier.semantics{heading()},
style=MaterialTheme.typography.titleMedium)
lines.forEach{Text(it,style=MaterialTheme.typography.bodyMedium)}
}
}

/**
 * Turns any JSON value into display lines: strings are trimmed and blanks dropped, arrays are
 * flattened in order, and numbers, booleans and other values give nothing.
 */
fun nativeReadable(value:Any?):List<String> =
when(value){
null->emptyList()
is String->value.trim().takeIf{it.isNotBlank()}?.let(::listOf).orEmpty()
is JSONArray->(0 until value.length()).flatMap{nativeReadable(value.opt(it))}
is JSONObject->{
// An object first yields the lines of these known fields, in this order and without repeats.
val directValues=listOf("label","display","text","title","summary","description","notes","note","value")
    .flatMap{nativeReadable(value.opt(it))}
    .distinct()
// Only when none of them yields text are the other keys walked, skipping link, hash and id
// suffixes and bookkeeping keys. {"value": 12} yields nothing, because the number is dropped in
// both passes.
if(directValues.isNotEmpty()) directValues else value.keys().asSequence()
    .filterNot{it.endsWith("_url")||it.endsWith("_sha256")||it.endsWith("_id")||it in setOf("en","id","status","type","key","kind")}
    .flatMap{nativeReadable(value.opt(it)).asSequence()}.distinct().toList()
}
else->emptyList()
}

/**
 * The first non-empty of name, programme_name and title, then the code; if all are empty the
 * result is an empty string.
 */
fun JSONObject.nativeCourseName():String=
nativeText(this,"name").ifEmpty{nativeText(this,"programme_name").ifEmpty{nativeText(this,"title")}}.ifEmpty{
nativeText(this,"code")}

// Accepts only https links with a host, no user info and the default port.
internal fun isNativeExternalLink(target: String): Boolean = runCatching {
    val uri = URI(target).parseServerAuthority()
    uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null &&
        (uri.port == -1 || uri.port == 443)
}.getOrDefault(false)

/**
 * Returns false for a link that fails the check or when no activity can handle it, and true once
 * the activity starts.
 */
internal fun openNativeExternalLink(context: Context, target: String): Boolean {
    if (!isNativeExternalLink(target)) {
        return false
    }
    return try {
        // The browsable category limits the match to activities that declare they accept links
        // from a browser.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

private fun setSectionValue(
    selectedState: MutableState<ResultsSection>,
    section: ResultsSection
) {
    selectedState.value = section
}

private fun setQueryValue(
    queryState: MutableState<String>,
    query: String
) {
    queryState.value = query
}

private fun setFilterValue(
    filterState: MutableState<String>,
    value: String
) {
    filterState.value = value
}

private fun setSortValue(sortState: MutableState<String>, value: String) {
    sortState.value = value
}

private fun setRegionValue(regionState: MutableState<String>, value: String) {
    regionState.value = value
}

/**
 * The results destination: the engine's analysis of the locked snapshot, then the screen. A
 * session the server ended returns to the login.
 */
@Composable
internal fun NativeResultsAnalysis(
    engine: NativeAnalysisEngine,
    auth: NativeAuth,
    account: NativeAccount,
    snapshot: JSONObject?,
    content: @Composable (JSONObject) -> Unit,
) {
    // Keyed on snapshot, so a new snapshot clears the previous result and error before its own
    // calculation.
    val analysis = remember(snapshot) { mutableStateOf<JSONObject?>(null) }
    val failure = remember(snapshot) { mutableStateOf<String?>(null) }
    // Not keyed on snapshot; each increment restarts the effect for the same snapshot.
    val attempt = remember { mutableIntStateOf(0) }
    // A change of snapshot or attempt count cancels any running calculation and starts a new one.
    LaunchedEffect(snapshot, attempt.intValue) {
        // With no snapshot nothing is calculated, and the loading message stays.
        if (snapshot == null) return@LaunchedEffect
        // Clearing the error first makes a retry show the loading message again.
        failure.value = null
        try {
            analysis.value = engine.calculate(account, snapshot)
        } catch (error: NativeAnalysisException) {
            // An expired login expires the session instead of showing an error; any other analysis
            // error shows its message with a retry button.
            if (error.code == "login_required") auth.expireSession() else failure.value = error.message
        }
    }
    val result = analysis.value
    val message = failure.value
    // The content gets the result as soon as one exists, and the loading or error column is then
    // not composed.
    if (result != null) return content(result)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WorkspaceMessage(message ?: "正在計算配對結果…", error = message != null)
        // The retry button appears only with an error, and it bumps the attempt count.
        if (message != null) TextButton({ attempt.intValue++ }) { Text("重試") }
    }
}

private fun MutableState<ResultsSection>.writeSection(section: ResultsSection) { value = section }

private fun MutableState<String?>.writeCourseKey(key: String?) { value = key }

private fun MutableState<String>.writeUniversity(university: String) { value = university }

private fun MutableState<String>.writeCourseFilterQuery(query: String) { value = query }

/** The names the cards and details read a result by. */
private val ResultCourse.courseCode: String get() = nativeText(row, "code")
/**
 * level returns the badge unchanged.
 */
private val ResultCourse.level: String get() = badge
private val ResultCourse.name: String get() = row?.nativeCourseName().orEmpty()
/**
 * achievement is the row's score display text.
 */
private val ResultCourse.achievement: String get() = nativeText(row, "scoreDisplay")
/**
 * award is the row's confidence text, which the details header checks for 高 when no final flag
 * exists.
 */
private val ResultCourse.award: String get() = nativeText(row, "confidence")
private val ResultCourse.programmeEn: String get() = nativeText(row, "englishName")

/**
 * Each label translates its fixed string through the catalog every time it is read.
 */
internal val AppTextCatalog.allInstitutions: String get() = translate("全部院校")
internal val AppTextCatalog.tutePositionTitle: String get() = translate("你在各課程取錄分佈中的位置")
internal val AppTextCatalog.tutePositionFallback: String get() = translate("暫未有可比較的取錄分佈。")

/**
 * The results grid: the section chips, then the section's cards. Course cards are keyed by their
 * course, which is unique, never by their badge.
 */
private fun LazyGridScope.resultsGridItems(
    section: ResultsSection,
    analysis: JSONObject,
    bandA: JSONObject?,
    bandACourses: List<ResultCourse>,
    bandBCourses: List<ResultCourse>,
    rows: List<JSONObject>,
    summary: JSONObject,
    hasJupas: Boolean,
    sectionState: MutableState<ResultsSection>,
    onReport: () -> Unit,
    onPlanning: () -> Unit,
    onPathways: () -> Unit,
    courseKey: MutableState<String?>,
    bandB: JSONObject?,
    focusManager: FocusManager,
    schoolFilter: MutableState<String>,
    universityOptions: List<Pair<String, String>>,
    universityFilter: MutableState<String>,
    courseFilterQuery: MutableState<String>,
    courseFilterOpen: MutableState<Boolean>,
    onOpenFavorites: (() -> Unit)?,
    onOpenComparison: (() -> Unit)?,
) {
    // Opening a course only stores its key; NativeResultsScreen resolves it on the next
    // composition.
    val openCourse = { key: String -> courseKey.writeCourseKey(key) }
    // The intro always shows here, and the section chips appear only with JUPAS results.
    courseHeader("results-navigation") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PageIntro(
                eyebrow = "我的升學規劃",
                title = nativeText(summary, "snapshotText").ifEmpty { nativeText(summary, "academicYear") },
            )
            if (hasJupas) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ResultsSection.entries.forEach { item ->
                    FilterChip(selected = section == item, onClick = { sectionState.writeSection(item) }, label = { Text(item.label) })
                }
            }
        }
    }
    when (section) {
        ResultsSection.Summary -> {
            courseHeader("confirmed-scores") { NativeScoreSummary(summary) }
            courseHeader("planning-links") {
                WorkspaceCard {
                    // The three actions lead to the report, the score planning and the pathways
                    // callbacks.
                    Button(onReport, Modifier.fillMaxWidth(), content = resultsViewReportLabel)
                    OutlinedButton(onPlanning, Modifier.fillMaxWidth(), content = resultsViewScoresLabel)
                    OutlinedButton(onPathways, Modifier.fillMaxWidth(), content = resultsViewPathwaysLabel)
                }
            }
            // Notices come from the analysis, not the summary.
            val notices = nativeStrings(analysis.optJSONArray("preferenceNotices"))
            if (notices.isNotEmpty()) courseHeader("preference-notices") { NativeFactsCard("配對偏好說明", notices) }
        }
        // Both bands share this layout, picking the band object and the course list by section.
        ResultsSection.BandA, ResultsSection.BandB -> {
            val band = if (section == ResultsSection.BandA) bandA else bandB
            val courses = if (section == ResultsSection.BandA) bandACourses else bandBCourses
            val notes = listOf("status_text", "explanation", "summary", "notes", "assumptions")
                .flatMap { nativeReadable(band?.opt(it)) }.distinct()
            // Both bands use one notes key; only one section is added to the grid at a time.
            if (notes.isNotEmpty()) courseHeader("band-notes") { NativeFactsCard(section.label, notes) }
            // The empty message differs per band.
            if (courses.isEmpty()) courseHeader("band-empty", if (section == ResultsSection.BandA) noBandAResultsMessage else noBandBResultsMessage)
            // Keyed by row key, falling back to the course code when there is no row.
            items(courses, key = { it.row?.nativeText("key") ?: it.courseCode }) { NativeResultCard(it, openCourse) }
        }
        ResultsSection.Courses -> {
            courseHeader("course-filters") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Typing applies the filter at once; the search key only hides the keyboard.
                    OutlinedTextField(
                        value = schoolFilter.value,
                        onValueChange = { schoolFilter.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = resultsSearchLabel,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                        singleLine = true,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The sheet starts from the applied university.
                        OutlinedButton({
                            focusManager.clearFocus()
                            // The draft starts from the applied university, so the sheet opens on
                            // the current choice.
                            courseFilterQuery.writeCourseFilterQuery(universityFilter.value)
                            courseFilterOpen.value = true
                        }) {
                            // The button shows the applied university's name, or the generic label
                            // when none is set or the code is unknown.
                            val name = universityOptions.firstOrNull { it.first == universityFilter.value }?.second
                            Text(name ?: "篩選院校")
                        }
                        onOpenFavorites?.let { TextButton(it, content = resultsFavoritesLabel) }
                        onOpenComparison?.let { TextButton(it, content = resultsComparisonLabel) }
                    }
                    // The count is of the rows passed in, which are already filtered.
                    Text("${rows.size} 個課程", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (rows.isEmpty()) courseHeader("courses-empty", noMatchingResultsMessage)
            // Each row is wrapped in a ResultCourse and keyed by its row key, which must be unique
            // in the grid.
            items(rows, key = { it.nativeText("key") }) { NativeResultCard(ResultCourse(it), openCourse) }
        }
    }
}

/**
 * Chips in the sheet write only the draft query, never the applied filter.
 */
@Composable
private fun courseFilterSheetContent(options: List<Pair<String, String>>, query: MutableState<String>) =
    InstitutionFilters(options, query.value) { query.writeCourseFilterQuery(it) }

/** Score and history side by side, as the course's detail page heads them. */
@Composable
private fun CourseFactsCard(copy: AppTextCatalog, score: NativeCourseFact, history: NativeCourseFact) =
    Column { nativeCourseDetailsContent(copy, score, history) }

/**
 * A facts card with a single body line.
 */
@Composable
private fun SoftSectionCard(title: String, body: String) = NativeFactsCard(title, listOf(body))

/**
 * Tiles reuse the compact card: selection shows as a check mark in the metadata, and the detail
 * text is the requirement value with an empty label.
 */
@Composable
private fun CourseTile(badge: String, title: String, detail: String, selected: Boolean, onClick: () -> Unit) =
    CompactCourseCard(title = title, metadata = if (selected) "✓" else "", badge = badge, requirement = NativeCourseFact("", detail), onDetails = onClick)

/**
 * Empties both sets together, so the selection and the course set stay in step.
 */
private fun clearAllResultSelections(selected: MutableState<Set<String>>, courses: MutableState<Set<String>>) {
    selected.value = emptySet()
    courses.value = emptySet()
}

/**
 * Text edits report each change, the search key runs onSearch, recent queries run their own
 * handler, and the selection controls appear only in selection mode.
 */
@Composable
private fun NativeCourseSearchPanel(
    enabled: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    selectionMode: Boolean,
    resultCount: Int,
    onSelectionModeChange: (Boolean) -> Unit,
    onClearSelections: () -> Unit,
    onCalculateSelected: () -> Unit,
    recentQueries: List<String>,
    onRecentQueryClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
    OutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth(), enabled = enabled, label = resultsSearchLabel, singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch() }))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        recentQueries.forEach { TextButton({ onRecentQueryClick(it) }) { Text(it) } }
        FilterChip(selectionMode, { onSelectionModeChange(!selectionMode) }, label = { Text("多選課程") })
        if (selectionMode) {
            TextButton(onClearSelections) { Text("清除選擇") }
            // Calculating is blocked while the panel is disabled, while clearing is always
            // allowed.
            TextButton(onCalculateSelected, enabled = enabled) { Text("計算已選課程") }
        }
    }
    Text("$resultCount 個課程", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The course details' section shortcuts, each scrolling to its section. */
@Composable
private fun NativeCourseControls(categories: List<String>, listState: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // The shortcuts, the header and the hero come first, so the sections start at item 3.
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Category i scrolls to item i + 3: with two sections and sources, tapping sources (index
        // 2) scrolls to item 5.
        categories.forEachIndexed { index, title -> TextButton({ nativeCourseDetailsLaunch(scope, listState, index + 3) }) { Text(title) } }
    }
}

/**
 * The eyebrow joins the badge and a pending marker for unconfirmed data, dropping empty parts, so
 * a confident course with no badge has an empty eyebrow.
 */
@Composable
private fun NativeCourseHeader(course: ResultCourse, confident: Boolean, title: String) = PageIntro(
    title = title,
    eyebrow = listOf(course.badge, if (confident) "" else "資料待核對").filter(String::isNotEmpty).joinToString(" · "),
    dense = false,
)

/**
 * Shows metadata and the score and history facts; the three actions appear only when the course
 * has a key.
 */
@Composable
private fun NativeCourseHero(course: ResultCourse, row: JSONObject, id: String, onFavorite: () -> Unit, onCalendar: () -> Unit, onCompare: () -> Unit) {
    val copy = LocalAppCopy.current
    WorkspaceCard {
        Text(resultMetadata(row, copy), color = MaterialTheme.colorScheme.onSurfaceVariant)
        CourseFactsCard(copy, courseScore(row, course.bandBCandidate, copy), courseHistory(course, copy))
        if (id.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onFavorite, content = resultsSaveCourseLabel)
            OutlinedButton(onCompare, content = resultsAddToComparisonLabel)
            OutlinedButton(onCalendar, content = resultsCourseScheduleLabel)
        }
    }
}

/**
 * Each button is shown only when its label is given; the callbacks default to doing nothing.
 */
@Composable
private fun NativeCourseSection(
    title: String,
    lines: List<String>,
    primaryAction: String? = null,
    onPrimary: () -> Unit = {},
    secondaryAction: String? = null,
    onSecondary: () -> Unit = {},
    tertiaryAction: String? = null,
    onTertiary: () -> Unit = {},
) = WorkspaceCard {
    WorkspaceHeading(title)
    lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
    primaryAction?.let { Button(onPrimary, Modifier.fillMaxWidth()) { Text(it) } }
    secondaryAction?.let { OutlinedButton(onSecondary, Modifier.fillMaxWidth()) { Text(it) } }
    tertiaryAction?.let { OutlinedButton(onTertiary, Modifier.fillMaxWidth()) { Text(it) } }
}

/** The interview page starts from the course's key and name. */
private fun courseInterviewSeed(row: JSONObject): String =
    listOf(nativeText(row, "key"), row.nativeCourseName()).filter(String::isNotEmpty).joinToString(" ")

/**
 * Code and name joined by a space, skipping empty parts.
 */
private fun nativeCourseDisplayName(row: JSONObject): String =
    listOf(nativeText(row, "code"), row.nativeCourseName()).filter(String::isNotEmpty).joinToString(" ")

/** The paper tone behind the sticky section shortcuts. */
private val ZenLinePaperColor = Color(0xFFF7F4EC)

/**
 * The seven accepted grade strings; query levels outside this set are discarded.
 */
internal val NATIVE_COURSE_LEVELS = setOf("1", "2", "3", "4", "5", "5*", "5**")

/**
 * Only JSON numbers count; a number stored as a string gives null, as do NaN and infinities.
 */
internal fun JSONObject.nativeFiniteNumber(key: String): Double? = (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

/**
 * One marker per offer: its codes, rank, optional deadline rank and admitted percentage range.
 */
internal class TuteMapMarker(
    val institutionCode: String,
    val courseCode: String,
    val rank: Int,
    val deadlineRank: Double?,
    val lower: Double,
    val upper: Double,
)

/** Each course's admitted range as a bar of 0–100%, with the student's place marked. */
@Composable
private fun TuteMap(markers: List<TuteMapMarker>, studentRankPercent: Double?, capacityLevel: Any?) =
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        /**
         * Sorted by rank, with ties kept in input order; each line shows the bounds clamped and
         * rounded, as "U X1 · 12.2%–40.0%".
         */
        markers.sortedBy { it.rank }.forEach { marker ->
            Text("${marker.institutionCode} ${marker.courseCode} · ${marker.lower.nativeDsePercent()}%–${marker.upper.nativeDsePercent()}%")
        }
        /**
         * The student's position appears only when given, rounded the same way as the bounds.
         */
        studentRankPercent?.let { Text("你的位置 · ${it.nativeDsePercent()}%", color = MaterialTheme.colorScheme.primary) }
    }

/**
 * AdmissionCourse is the course JSON object itself, so course lists are read with the same JSON
 * helpers.
 */
internal typealias AdmissionCourse = JSONObject

/** The courses of an institution (all when blank) whose code, names or category hold the search text. */
private fun filterCourses(courses: List<AdmissionCourse>, search: String, institution: String): List<AdmissionCourse> =
    courses.filter { course ->
        (institution.isBlank() || course.nativeText("university") == institution) &&
            listOf("code", "name", "englishName", "universityName", "category").any { course.nativeText(it).contains(search.trim(), ignoreCase = true) }
    }
