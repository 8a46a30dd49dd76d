package site.symelin.offerpilot

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
    // The header keeps the same key in every section, so switching sections keeps its item
    // identity and only its content changes.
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

    // The chips come from ResultsSection.entries, so a new entry gets a chip automatically but
    // still needs its own branch here.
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

            val notices = nativeStrings(results.optJSONArray("preferenceNotices"))
            if (notices.isNotEmpty()) {
                courseHeader(key = "preference-notices") { NativeFactsCard("配對偏好說明", notices) }
            }
        }

        ResultsSection.BandA -> {
            val assumptions = nativeReadable(bandA?.opt("assumptions"))
            courseHeader(key = "band-a-intro") {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("衝、穩、保按已選偏好及往年同口徑取錄資料配對。", style = MaterialTheme.typography.bodyMedium)
                    assumptions.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                }
            }
            // The empty card is only added to the grid. The items call below still runs and adds
            // nothing when the list is empty.
            if (bandACourses.isEmpty()) {
                courseHeader(
                    key = "band-a-empty",
                    content = { SoftSectionCard("Band A 暫時未有課程", "請返回課程與成績補充資料，再重新生成結果。") },
                )
            }
            // Lazy grid keys must be unique across the whole grid, so two Band A courses with the
            // same badge would throw. No badge may equal a header key such as "band-a-intro".
            items(
                items = bandACourses,
                key = { it.badge },
            ) { course ->
                CourseTile(course.badge, "${course.courseCode} ${course.level} ${course.name}", "成績大概是：${course.achievement}", openedCourse.value == course) {
                    openedCourse.value = course
                }
            }
        }

        ResultsSection.BandB -> {
            courseHeader(key = "band-b-intro") {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("第 4 至 6 志願的補充選擇。提交前請按實際就讀意願排列。", style = MaterialTheme.typography.bodyMedium)
                    // bandBInfo may be null, so the safe call gives null and "== true" treats it
                    // as not required.
                    if (bandBInfo?.optBoolean("directionSelectionRequired") == true) Text("選擇具體學科方向後才可配對 Band B。", style = MaterialTheme.typography.bodySmall)
                    // This list sets the display order. distinct() keeps the first copy of any
                    // text repeated under several keys, so the same sentence is never shown twice.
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
            // Band B is keyed by badge as well, so badges must be unique here too and must not
            // match any header key.
            items(
                items = bandBCourses,
                key = { it.badge },
            ) { course ->
                CourseTile(course.badge, "${course.courseCode} ${course.level} ${course.name}", "成績大概是：${course.achievement}", openedCourse.value == course) {
                    openedCourse.value = course
                }
            }
        }

        ResultsSection.Courses -> {
            courseHeader(key = "course-search") {
                // A recent-query tap writes the query before it clears focus and calls onSearch,
                // so the search starts after the field holds that query.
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
            if (courseSearchResults.isEmpty()) {
                courseHeader(
                    key = "course-search-empty",
                    content = { SoftSectionCard("尚未有課程結果", "輸入科目名、課程名或課程編號後搜尋，可同時建立多個選項。") },
                )
            }
            // Each search result needs a distinct "key" value, because duplicate keys make the
            // lazy grid throw.
            items(
                items = courseSearchResults,
                key = { course -> nativeText(course, "key") },
            ) { course ->
                CourseTile(nativeText(course, "level"), nativeText(course, "title"), nativeText(course, "detail"), openedCourse.value == course, { openedCourse.value = course })
            }
        }
    }
}
