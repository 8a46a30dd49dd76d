package site.symelin.offerpilot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun NativePathwaysScreen(
    api: NativeApi,
    account: NativeAccount,
    snapshot: JSONObject,
    onSessionExpired: () -> Unit,
    onPlanning: () -> Unit,
    onFavorite: (JSONObject) -> Unit,
    onCalendar: (String, String) -> Unit,
    onOpenFavorites: (() -> Unit)? = null
) {
    // Returns before any state is remembered. Pathway data is accepted only for a confirmed
    // snapshot id, so an unlocked snapshot gets a prompt instead.
    if (!snapshot.optBoolean("locked")) {
        NativeMessage("先確認升學規劃", "確認成績及所選路徑後，即可查看配對及完整課程目錄。", "返回升學規劃", onPlanning)
        return
    }
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    var browsing by rememberSaveable { mutableStateOf(false) }
    var selectedBlock by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var detailKey by rememberSaveable { mutableStateOf<String?>(null) }
    var browseInput by rememberSaveable { mutableStateOf("") }
    var browseQuery by rememberSaveable { mutableStateOf("") }
    var browseLevel by rememberSaveable { mutableStateOf("") }
    var browseTrack by rememberSaveable { mutableStateOf("") }
    var browsePage by rememberSaveable { mutableIntStateOf(1) }
    var retry by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var modalCourse by remember { mutableStateOf<NativePathwayCourse?>(null) }
    var selectedPlanning by rememberSaveable { mutableStateOf(false) }
    var selectedCourses by remember { mutableStateOf(emptyList<NativePathwayCourse>()) }
    var selectedSummary by remember { mutableStateOf<String?>(null) }
    var filtersOpen by rememberSaveable { mutableStateOf(false) }
    var draftLevel by rememberSaveable { mutableStateOf("") }
    var draftTrack by rememberSaveable { mutableStateOf("") }
    val workspaceScroll = rememberLazyGridState()
    val blockGridState = rememberLazyGridState()
    val levelGridState = rememberLazyGridState()
    val browseGridState = rememberLazyGridState()
    val comparisonGridState = rememberLazyGridState()
    val focusManager = LocalFocusManager.current
    val activeCycle = account.cycle

    // Any change to these keys builds a new map and restarts the load below. Page, level, subject
    // and q are sent only when browsing with a block chosen. Outside browsing, "block" carries
    // detailKey instead.
    val requestQuery = remember(activeCycle, browsing, selectedBlock, detailKey, browseQuery, browseLevel, browseTrack, browsePage) {
        buildMap {
            put("admission_cycle", activeCycle)
            put("view", if (browsing) "browse" else if (detailKey == null) "workspace" else "details")
            if (browsing) {
                selectedBlock?.let { blockKey ->
                    put("block", blockKey)
                    put("page", browsePage.toString())
                    if (browseLevel.isNotEmpty()) put("level", browseLevel)
                    if (browseTrack.isNotEmpty()) put("subject", browseTrack)
                    if (browseQuery.isNotEmpty()) put("q", browseQuery)
                }
            } else {
                detailKey?.let { put("block", it) }
            }
        }
    }

    // Keyed on retry as well, so bumping retry re-runs the same request. Clearing data and error
    // first keeps the previous view's result from showing while the new request is in flight.
    LaunchedEffect(account, snapshot, requestQuery, retry) {
        data = null
        error = null
        // CancellationException is rethrown so a request superseded by a key change ends quietly
        // instead of showing a connection error.
        try {
            val response = api.get("/api/pathway-recommendations", requestQuery, account.token, account.analysisId)
            when {
                response.status == 401 -> onSessionExpired()
                // Only accept data that belongs to the current cycle, analysis release and confirmed snapshot
                response.ok && nativeText(response.body, "status") == "ready" &&
                    nativeText(response.body, "admission_cycle") == account.cycle &&
                    nativeText(response.body, "analysis_release_id") == account.analysisId &&
                    nativeText(response.body, "baseline_snapshot_id") == nativeText(snapshot, "snapshot_id") -> data = response.body
                else -> error = nativeText(response.body, "error").ifEmpty { "暫時未能讀取目前已確認規劃的路徑資料。" }
            }
        } catch (requestError: CancellationException) { throw requestError } catch (_: Exception) {
            error = "暫時未能連接升學服務。"
        }
    }

    val routeDetailVisible = browsing && selectedBlock != null
    // Back closes the innermost layer first: course modal, then comparison, then block details,
    // then the browse route. When none is open the handler is disabled, so back falls through to
    // the default behaviour.
    BackHandler(enabled = modalCourse != null || selectedPlanning || detailKey != null || routeDetailVisible) {
        when {
            modalCourse != null -> modalCourse = null
            selectedPlanning -> selectedPlanning = false
            detailKey != null -> detailKey = null
            else -> resetBrowse()
        }
    }

    // The modal replaces the whole screen and returns early, so nothing below is composed while it
    // is open.
    modalCourse?.let { course ->
        val selectedKey = nativeText(course.row, "key")
        // Courses are matched by their "key" field, not by identity.
        val saved = selectedCourses.any { nativeText(it.row, "key") == selectedKey }
        PathwayCourseDetails(
            course = course,
            onBack = { modalCourse = null },
            onFavorite = onFavorite,
            onCalendar = onCalendar,
            saved = saved,
            manualCount = selectedCourses.size,
            planningDetail = selectedSummary,
            onOpenPlanning = {
                modalCourse = null
                selectedPlanning = true
            },
            onSavePlanning = {
                selectedCourses = if (saved) {
                    // Toggle: a saved course is removed by key, otherwise appended. Appending only
                    // when the key is absent keeps keys unique for the comparison grid.
                    selectedCourses.filterNot { nativeText(it.row, "key") == selectedKey }
                } else {
                    selectedCourses + course
                }
                selectedSummary = null
            }
        )
        return
    }
    if (selectedPlanning) {
        NativeCourseGrid(comparisonGridState) {
            courseHeader("pathway-comparison-title") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = { selectedPlanning = false }) { Text("返回") }
                    PageIntro("其他路徑課程比較", "依次核對各課程的入學要求和取錄資料。")
                }
            }
            if (selectedCourses.isEmpty()) {
                courseHeader("pathway-comparison-empty") { Text("未選擇正式路徑") }
            }
            // Grid item keys must be unique. This holds because onSavePlanning never adds a key
            // twice.
            items(
                items = selectedCourses,
                key = { nativeText(it.row, "key") }
            ) { course ->
                RecommendedCourseCard(course, language, copy) { modalCourse = course }
            }
        }
        return
    }

    val routeData = data
    val loadError = error
    // The error screen appears only when there is no data. While loading, both are null and the
    // grid renders with empty block and source lists.
    if (routeData == null && loadError != null) {
        NativeMessage("暫時未能載入其他升學路徑", loadError, "再試一次", { retry += 1 })
        return
    }
    val blocks = nativeObjects(routeData?.optJSONArray("blocks"))
    val sources = nativeObjects(routeData?.optJSONArray("sources"))
    // Each view has its own grid state, so switching views keeps every list's scroll position.
    NativeCourseGrid(
        when {
            browsing && selectedBlock != null -> browseGridState
            browsing -> levelGridState
            detailKey != null -> blockGridState
            else -> workspaceScroll
        }
    ) {
        courseGridContent(routeData, blocks, sources, selectedCourses, copy, focusManager, onOpenFavorites)
    }

    // The sheet edits draftLevel and draftTrack only. Browse filters change, and a new request is
    // made, only on apply.
    if (filtersOpen && browsing && selectedBlock != null) {
        NativeCourseFilterSheet(
            title = "篩選課程",
            onDismiss = { filtersOpen = false },
            onClear = { draftLevel = ""; draftTrack = "" },
            onApply = {
                updateBrowseFilters(draftLevel, draftTrack)
                filtersOpen = false
            }
        ) {
            Text("課程程度", style = MaterialTheme.typography.titleSmall)
            PathwayLevelFilters(draftLevel) { draftLevel = it }
            Text("學科方向", style = MaterialTheme.typography.titleSmall)
            PathwaySubjectFilter(draftTrack) { draftTrack = it }
        }
    }
}
