package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Grid content for the pathways page: the header, the back and empty states,
 * the grouped course lists, and the browse section with its paging.
 */
internal fun LazyGridScope.pathwayContent(
    pathways: JSONObject?,
    pathwayList: List<JSONObject>,
    browseAll: MutableState<Boolean>,
    backTitle: MutableState<String?>,
    show: MutableState<Boolean?>,
    onOpenPlanner: () -> Unit,
    selected: MutableState<Set<String>?>,
    status: MutableState<String?>,
    catalog: AppTextCatalog,
    listState: LazyGridState,
    browsePathway: MutableState<String?>,
    browseTitle: MutableState<String?>,
    browsePage: MutableIntState,
    cataloguePrefix: MutableState<String>,
    cataloguePrefixDraft: MutableState<String>,
    cataloguePrefixInput: MutableState<String>,
    cataloguePrefixInputJob: MutableState<Job?>,
    gridState: LazyGridState,
    courseKeys: List<String>,
    busyCourse: MutableState<String?>,
    focusManager: FocusManager,
    searchText: MutableState<String>,
    searchError: MutableState<Boolean>,
    searchLoading: MutableState<Boolean>,
    wide: Boolean,
) {
    courseHeader("pathways-navigation") {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PageIntro("其他升學路徑", "查看已選路徑的配對及各地課程資料。")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                pathwayFilterChips(browseAll, backTitle, show, onOpenPlanner, selected)
            }
            // A polite live region lets screen readers announce status changes without
            // interrupting.
            status.value?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        }
    }
    // A null pathways object means loading has not finished, so only a progress row follows the
    // header.
    if (pathways == null) { courseHeader("pathways-progress") { LoadingProgress("正在載入其他升學路徑…") } }
    else {
        if (browseAll.value) {
            val selectedPathway = browsePathway.value
            // With no catalogue chosen, the Hong Kong entry and one card per pathway are offered
            // instead.
            if (selectedPathway == null) {
                item(key = "pathway-hk") { WorkspaceCard { Text("香港所有課程", style = MaterialTheme.typography.titleMedium); TextButton(onClick = { resetBrowse(gridState, browsePathway, browseTitle, browsePage, cataloguePrefix, cataloguePrefixDraft, cataloguePrefixInput, cataloguePrefixInputJob, "region:hong_kong", "香港所有課程") }) { Text("查看課程") } } }
                items(pathwayList, key = { nativeText(it, "key") }) { pathway -> pathwayBrowseCard(pathway, catalog, browsePathway, browseTitle, browsePage, cataloguePrefix, cataloguePrefixDraft, cataloguePrefixInput, cataloguePrefixInputJob, gridState) }
            } else {
                // While browsing a catalogue, the first pathway entry carries the current page of
                // courses, its count and its page size.
                val browsed = pathwayList.firstOrNull()
                val geographyOnly = nativeObjects(browsed?.optJSONArray("courses"))
                // With nothing browsed the total is 0, which keeps the pager hidden.
                val totalCourses = browsed?.optInt("catalogue_count") ?: 0
                // A missing "page_size" reads as 0 and is raised to 1, so the pager test below
                // never compares against zero; 12 applies only when nothing was browsed.
                val pageSize = (browsed?.optInt("page_size") ?: 12).coerceAtLeast(1)
                courseHeader("pathway-browse-heading") { pathwayBrowseHeading(browsePathway, browseTitle, browsePage, cataloguePrefix, cataloguePrefixDraft, cataloguePrefixInput, cataloguePrefixInputJob, gridState, catalog, browsed) }
                courseHeader("pathway-browse-search") { pathwayBrowseSearch(focusManager, cataloguePrefixInputJob, cataloguePrefixInput, browsePage, gridState, wide, cataloguePrefix, cataloguePrefixDraft, totalCourses, searchText, searchError, searchLoading) }
                items(geographyOnly, key = { nativeText(it, "key") }) { course -> pathwayCourseCard(course, browsed, courseKeys, status, busyCourse) }
                // The pager row appears only when the total exceeds one page.
                if (totalCourses > pageSize) courseHeader("pathway-pages") { FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, itemVerticalAlignment = Alignment.CenterVertically) {
                    val currentPage = browsePage.intValue
                    TextButton(onClick = { pathwayPageBack(gridState, browsePage) }, enabled = currentPage > 1) { Text("上一頁") }
                    Text("第 $currentPage 頁")
                    // Next stays enabled while earlier pages hold fewer than the total: size 12,
                    // total 30 gives page 2 (24 < 30) enabled and page 3 (36 ≥ 30) disabled.
                    TextButton(onClick = { pathwayPageNext(gridState, browsePage) }, enabled = currentPage * pageSize < totalCourses) { Text("下一頁") }
                } }
            }
        } else {
            // Clearing the back title returns to the three-group summary.
            if (backTitle.value != null) courseHeader("pathways-back") { TextButton(onClick = { backTitle.value = null }) { Text("返回") } }
            if (pathwayList.isEmpty()) courseHeader("pathways-empty") { WorkspaceCard { Text("本次沒有已選的其他升學路徑。"); TextButton(onClick = { browseAll.value = true }) { Text("瀏覽其他課程") } } }
            pathwayList.forEachIndexed { index, pathway ->
                val title = pathwayTitle(pathway)
                val courses = nativeObjects(pathway.optJSONArray("courses"))
                val emptyMsg = if (courses.isEmpty()) pathwayEmptyText(pathway, catalog) else "${courses.size} 個按往年實際取錄資料配對的課程"
                courseHeader("group-$index") { WorkspaceCard { Text(pathwayLocalizedTitle(title, catalog), modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge, localize = false); Text(emptyMsg, color = MaterialTheme.colorScheme.onSurfaceVariant); FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { pathwayActions(pathway, listState, backTitle, browsePathway, browseTitle, browsePage, cataloguePrefix, cataloguePrefixDraft, cataloguePrefixInput, cataloguePrefixInputJob, gridState, title, browseAll) } } }
                // A course already listed under an earlier group of this pathway is not repeated.
                val seen = linkedSetOf<String>()
                // The summary view shows only the first three groups; once a pathway is opened (a
                // back title is set), every group is listed.
                val groups = if (backTitle.value == null) pathwayCourseGroups.take(3) else pathwayCourseGroups
                groups.forEach { (key, label) ->
                    val items = nativeObjects(pathway.optJSONArray(key)).filter { seen.add(nativeText(it, "key")) }
                    if (items.isNotEmpty()) {
                        courseHeader("label-$index-$key") { Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() }) }
                        // Item keys carry the pathway index and group key, so the same course
                        // under several pathways still gets a unique grid key.
                        items(items, key = { "$index-$key-${nativeText(it, "key")}" }) { course -> pathwayCourseCard(course, pathway, courseKeys, status, busyCourse) }
                    }
                }
            }
        }
    }
}
