/*
 * Builds the saved-courses page: a composable loads the account's favourites, comparison list and
 * course catalogue, keys the catalogue by course key and renders the comparison, the favourites, a
 * note editor and a source-link dialog. Each button is a small function object or call holding the
 * page's shared MutableState holders, and every shown write funnels through runSavedCoursesWrite.
 * That helper refuses overlapping writes through busy, replaces the whole SavedCourses state with
 * the server's answer, and closes an editor or dialog whose course the answer no longer holds. A
 * reload counter restarts the loading effect after a failure.
 */
package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The eight JUPAS universities by the keys course rows name them with. */
internal val schoolLabels = mapOf(
    "HKU" to "香港大學",
    "CUHK" to "香港中文大學",
    "HKUST" to "香港科技大學",
    "PolyU" to "香港理工大學",
    "CityU" to "香港城市大學",
    "HKBU" to "香港浸會大學",
    "LU" to "嶺南大學",
    "EdUHK" to "香港教育大學",
)

/** A catalogue row without a key names no course and is dropped. */
internal fun catalogueCourse(row: JSONObject): WorkspaceCourse? {
    // workspaceText is given alternative field names; when it yields an empty string, the ifEmpty
    // lambda returns null from catalogueCourse itself, so no course is built.
    val key = workspaceText(row, "key", "course_key").ifEmpty { return null }
    // Without a code field the code is the text after the key's last colon, so "HKU:JS6004" gives
    // "JS6004"; a key with no colon is used whole, as substringAfterLast returns the whole string
    // then.
    val code = workspaceText(row, "programme_code", "code").ifEmpty { key.substringAfterLast(':') }
    // The title falls back to the code, the school may stay empty, and the row is kept so its
    // sources can be listed later.
    return WorkspaceCourse(
        key = key,
        school = workspaceText(row, "institution"),
        code = code,
        title = workspaceText(row, "display_name", "name", "course_title").ifEmpty { code },
        row = row,
    )
}

/** A saved key the catalogue does not describe still gets a card, named by its code. */
internal fun describeLiveSavedCourse(courseByKey: Map<String, WorkspaceCourse>, key: String): WorkspaceCourse =
    courseByKey[key] ?: key.substringAfterLast(':').let { WorkspaceCourse(key, "", it, it) }

/** Only https links are offered, as the browser opens them outside the app. */
internal fun comparisonSources(row: JSONObject?): List<JSONObject> =
    nativeObjects(row?.optJSONArray("sources")).filter { nativeText(it, "url").startsWith("https://") }

/** English reads the row's English name; the Chinese languages the Chinese one through the catalog. */
@JvmName("courseDisplayNameOf")
internal fun JSONObject.courseDisplayName(language: AppLanguage, copy: AppTextCatalog, fallback: String): String =
    if (language == AppLanguage.English) {
        // Only when every English field is empty does fallback go through the catalog's translate;
        // a found English name is returned as it stands.
        workspaceText("englishName", "program_name_en", "name_en").ifEmpty { copy.translate(fallback) }
    } else {
        // Here the row's own name is translated too, not just the fallback.
        copy.translate(workspaceText("display_name", "name", "course_title").ifEmpty { fallback })
    }

/**
 * Reads universityName for every language and passes it, or fallback when empty, through
 * copy.translate.
 */
@JvmName("courseInstitutionNameOf")
internal fun JSONObject.courseInstitutionName(language: AppLanguage, copy: AppTextCatalog, fallback: String): String =
    copy.translate(workspaceText("universityName").ifEmpty { fallback })

/**
 * The saved-courses page: the comparison (at most four) and the favourites with their notes. Every
 * change goes to the server, and the page shows the state it answers.
 */
@Composable
internal fun NativeSavedCoursesScreen(
    api: NativeApi,
    account: NativeAccount,
    onSessionExpired: () -> Unit,
    onOpenCalendar: (String, String) -> Unit,
    onOpenCourseTool: ((String, String) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    // The server's last good answer; it starts empty and is replaced whole, never edited in place.
    val saved = remember { mutableStateOf(SavedCourses(emptyList(), emptyList(), emptySet(), emptyList())) }
    val loaded = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf<String?>(null) }
    // A counter used only as an effect key: bumping it reruns the load.
    val reload = remember { mutableIntStateOf(0) }
    // Shared by every write on the page, so at most one write runs at a time.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf(false) }
    // The favourite whose note editor is open; null means the editor is closed.
    val editing = remember { mutableStateOf<FavoriteNote?>(null) }
    val noteDraft = remember { mutableStateOf("") }
    // The course whose source dialog is showing; null hides the dialog, and it is the only way to
    // hide it.
    val sourceCourse = remember { mutableStateOf<WorkspaceCourse?>(null) }
    val token = account.token

    // Keyed on the account and the reload counter. A failed load leaves loaded false, so the retry
    // button below shows instead of the lists.
    LaunchedEffect(account, reload.intValue) {
        val result = loadSavedCourses(api, account)
        when {
            // An expired session is handed off and no page state changes.
            result.expired -> onSessionExpired()
            result.saved != null -> {
                saved.value = result.saved
                loaded.value = true
            }
            else -> loadFailed.value = result.message
        }
    }

    val current = saved.value
    // Rebuilt only when the saved state, language or copy change. associate keeps the last entry
    // for a duplicated key.
    val courseByKey = remember(current, language, copy) {
        current.pathwayCatalogue.associate { it.key to it.localized(language, copy) }
    }
    // Compared keys the catalogue lacks still get a card, named by their code.
    val compared = current.comparison.map { describeLiveSavedCourse(courseByKey, it) }
    WorkspaceList(rememberLazyListState()) {
        item { PageIntro("收藏課程", "收藏課程、備註及比較清單。比較清單最多可加入四個課程。") }
        // The message line shows above everything, even while loading.
        message.value?.let { text -> item { WorkspaceMessage(text, error.value) } }
        if (!loaded.value) {
            item {
                val failure = loadFailed.value
                if (failure == null) {
                    LoadingProgress("正在載入收藏課程…")
                } else {
                    WorkspaceMessage(failure, error = true)
                    // Clearing the failure before bumping the counter brings the spinner back
                    // while the load reruns.
                    Button(onClick = { loadFailed.value = null; reload.intValue++ }) { Text("重試") }
                }
            }
            // Ends the list builder, so nothing below renders until the first load succeeds.
            return@WorkspaceList
        }
        editing.value?.let { favorite ->
            item {
                WorkspaceCard {
                    // Uses the catalogue title, or the code when the catalogue lacks the key.
                    WorkspaceHeading(describeLiveSavedCourse(courseByKey, favorite.key).title)
                    OutlinedTextField(
                        value = noteDraft.value,
                        onValueChange = { noteDraft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("備註") },
                        minLines = 3,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled while busy; runSavedCoursesWrite also returns early if busy, so
                        // a tap racing the disable does nothing.
                        Button(
                            onClick = LiveSavedCoursesSaveNoteAction(
                                favorite, editing, scope, busy, message, error, account, api, token,
                                onSessionExpired, saved, noteDraft, sourceCourse,
                            ),
                            enabled = !busy.value,
                        ) { Text("儲存") }
                        // Cancel leaves noteDraft as typed; opening any editor again overwrites it
                        // with that favourite's saved text.
                        TextButton(onClick = { editing.value = null }) { Text("取消") }
                    }
                }
            }
        }
        // The count is shown against the four-course limit; adding is not checked against it on
        // this page.
        item { WorkspaceHeading("比較清單（${compared.size}/4）") }
        if (compared.isEmpty()) item { WorkspaceMessage("尚未加入比較的課程。可在收藏課程中按「加入比較」。") }
        // One renderer is built per composition and called for each index with the lazy item
        // scope.
        val comparedItem = LiveSavedCoursesItem(
            compared, current, onOpenCalendar, sourceCourse, busy, message, error, scope, account, api, token,
            saved, editing, noteDraft, onSessionExpired,
        )
        items(compared.size) { index -> comparedItem(this, index) }
        item { WorkspaceHeading("收藏課程（${current.favorites.size}）") }
        if (current.favorites.isEmpty()) item { WorkspaceMessage("尚未收藏課程。可在分析結果或其他升學路徑中收藏課程。") }
        val noteItem = LiveSavedNotesItem(
            current.favorites, current, courseByKey, noteDraft, editing, busy, message, error, scope, account, api,
            token, saved, sourceCourse, onSessionExpired, onOpenCourseTool, onOpenCalendar,
        )
        // Favourites render in the order the server returned them.
        items(current.favorites.size) { index -> noteItem(this, index) }
    }
    // Drawn outside the list, so the dialog stays up however the list scrolls.
    sourceCourse.value?.let { course -> SavedCourseSources(course, sourceCourse, message, error) }
}

/**
 * Lists the course row's https sources as buttons. Every dismissal or close clears sourceCourse,
 * and a failed launch also closes the dialog and reports on the page's message line.
 */
@Composable
private fun SavedCourseSources(
    course: WorkspaceCourse,
    sourceCourse: MutableState<WorkspaceCourse?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { sourceCourse.value = null },
        confirmButton = { TextButton(onClick = { sourceCourse.value = null }) { Text("關閉") } },
        title = { Text(course.title) },
        text = {
            Column {
                // Each button is labelled by the source title, or by its URL when untitled.
                comparisonSources(course.row).forEach { source ->
                    val url = nativeText(source, "url")
                    TextButton(onClick = {
                        try {
                            // CATEGORY_BROWSABLE limits the intent to activities that accept
                            // browsable links; when none does, startActivity throws
                            // ActivityNotFoundException.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
                        } catch (_: ActivityNotFoundException) {
                            message.value = "暫時未能開啟瀏覽器。"
                            error.value = true
                            // The dialog closes so the error message on the page can be seen.
                            sourceCourse.value = null
                        }
                    }) { Text(workspaceText(source, "title").ifEmpty { url }) }
                }
            }
        },
    )
}

/**
 * Runs one write and shows what the server answered. An open note editor or source list stays
 * open only while its course is still saved.
 */
private fun runSavedCoursesWrite(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    saved: MutableState<SavedCourses>,
    editing: MutableState<FavoriteNote?>,
    noteDraft: MutableState<String>,
    sourceCourse: MutableState<WorkspaceCourse?>,
    successText: String,
    write: suspend () -> SavedCoursesResult,
) {
    // A second tap while a write runs is dropped, not queued.
    if (busy.value) return
    // Set before launching, so a tap in the same frame is rejected as well.
    busy.value = true
    scope.launch {
        val result = try {
            write()
        } finally {
            // busy is cleared even if write throws; the exception then leaves the coroutine and
            // the answer handling below is skipped.
            busy.value = false
        }
        val next = result.saved
        when {
            // The session ends and the saved state is left as it was.
            result.expired -> onSessionExpired()
            // A failed write keeps the previous saved state and shows the server's message as an
            // error.
            next == null -> {
                message.value = result.message
                error.value = true
            }
            else -> {
                saved.value = next
                // The editor closes only when its favourite is missing from the answer: removing
                // the favourite being edited closes it, while removing another keeps it open with
                // its draft.
                if (editing.value?.let { open -> next.favorites.none { it.key == open.key } } == true) {
                    editing.value = null
                    noteDraft.value = ""
                }
                // A source dialog can belong to a course that is only compared, so both lists
                // count.
                val keys = next.comparison + next.favorites.map { it.key }
                if (sourceCourse.value?.key !in keys) sourceCourse.value = null
                message.value = successText
                error.value = false
            }
        }
    }
}

/**
 * Sends the whole new comparison list, not a change, so newKeys must hold every key that should
 * remain.
 */
internal fun liveSavedCompare(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    account: NativeAccount,
    api: NativeApi,
    token: String,
    onSessionExpired: () -> Unit,
    saved: MutableState<SavedCourses>,
    editing: MutableState<FavoriteNote?>,
    noteDraft: MutableState<String>,
    sourceCourse: MutableState<WorkspaceCourse?>,
    newKeys: List<String>,
    successText: String,
) = runSavedCoursesWrite(scope, busy, message, error, onSessionExpired, saved, editing, noteDraft, sourceCourse, successText) {
    saveComparison(api, account, token, newKeys)
}

/**
 * A favourite is removed with its note (the server drops it from the comparison too); a compared
 * course that is not a favourite only leaves the comparison.
 */
internal fun removeSavedCourse(
    current: SavedCourses,
    course: WorkspaceCourse,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    account: NativeAccount,
    api: NativeApi,
    token: String,
    onSessionExpired: () -> Unit,
    saved: MutableState<SavedCourses>,
    editing: MutableState<FavoriteNote?>,
    noteDraft: MutableState<String>,
    sourceCourse: MutableState<WorkspaceCourse?>,
) {
    // Which write runs depends only on whether the key is among the favourites.
    val favorite = current.favorites.firstOrNull { it.key == course.key }
    if (favorite == null) {
        // The action is built and invoked at once; it is not kept.
        RemoveFromComparisonAction(
            current, course, scope, busy, message, error, account, api, token, onSessionExpired, saved, editing,
            noteDraft, sourceCourse,
        )()
    } else {
        LiveSavedCoursesRemoveAction(
            favorite, editing, scope, busy, message, error, account, api, token, onSessionExpired, saved, noteDraft,
            sourceCourse,
        )()
    }
}

/** Opens the note editor on this favourite with its saved text. */
internal class LiveSavedCoursesNoteDraftAction(
    private val favorite: FavoriteNote,
    private val noteDraft: MutableState<String>,
    private val editing: MutableState<FavoriteNote?>,
) : () -> Unit {
    /**
     * The draft is reloaded from the saved note each time, discarding any cancelled edit.
     */
    override fun invoke() {
        noteDraft.value = favorite.text
        editing.value = favorite
    }
}

/**
 * Adds or removes one favourite from the comparison depending on included, using the current state
 * captured when the action was built.
 */
internal class LiveSavedCoursesCompareToggleAction(
    private val included: Boolean,
    private val current: SavedCourses,
    private val favorite: FavoriteNote,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val account: NativeAccount,
    private val api: NativeApi,
    private val token: String,
    private val onSessionExpired: () -> Unit,
    private val saved: MutableState<SavedCourses>,
    private val editing: MutableState<FavoriteNote?>,
    private val noteDraft: MutableState<String>,
    private val sourceCourse: MutableState<WorkspaceCourse?>,
) : () -> Unit {
    /**
     * With comparison [A, B], a favourite C not included sends [A, B, C]; with B included it sends
     * [A], as list minus drops the first match only.
     */
    override fun invoke() = liveSavedCompare(
        scope, busy, message, error, account, api, token, onSessionExpired, saved, editing, noteDraft, sourceCourse,
        if (included) current.comparison - favorite.key else current.comparison + favorite.key,
        if (included) "已移出比較。" else "已加入比較。",
    )
}

/**
 * Passes the course key and title; the signed-in workspace ignores both and opens the interview
 * page.
 */
internal class LiveSavedCoursesOpenCourseToolAction(
    private val onOpenCourseTool: (String, String) -> Unit,
    private val course: WorkspaceCourse,
) : () -> Unit {
    /**
     * Nothing is checked here; any course handed in is passed straight through.
     */
    override fun invoke() = onOpenCourseTool(course.key, course.title)
}

/** Saves the editor's text as this favourite's note and closes the editor. */
internal class LiveSavedCoursesSaveNoteAction(
    private val favorite: FavoriteNote,
    private val editing: MutableState<FavoriteNote?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val account: NativeAccount,
    private val api: NativeApi,
    private val token: String,
    private val onSessionExpired: () -> Unit,
    private val saved: MutableState<SavedCourses>,
    private val noteDraft: MutableState<String>,
    private val sourceCourse: MutableState<WorkspaceCourse?>,
) : () -> Unit {
    override fun invoke() {
        // Trimmed when tapped, so typing during the write does not change what is saved.
        val note = noteDraft.value.trim()
        runSavedCoursesWrite(scope, busy, message, error, onSessionExpired, saved, editing, noteDraft, sourceCourse, "已儲存備註。") {
            // On success the editor is closed here, before the shared handler applies the answer,
            // since the favourite is still saved and would not close it.
            saveCourseNote(api, account, token, favorite.key, note).also {
                if (it.saved != null) {
                    editing.value = null
                    noteDraft.value = ""
                }
            }
        }
    }
}

/** Removes this favourite, its note and its place in the comparison. */
internal class LiveSavedCoursesRemoveAction(
    private val favorite: FavoriteNote,
    private val editing: MutableState<FavoriteNote?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val error: MutableState<Boolean>,
    private val account: NativeAccount,
    private val api: NativeApi,
    private val token: String,
    private val onSessionExpired: () -> Unit,
    private val saved: MutableState<SavedCourses>,
    private val noteDraft: MutableState<String>,
    private val sourceCourse: MutableState<WorkspaceCourse?>,
) : () -> Unit {
    override fun invoke() =
        runSavedCoursesWrite(scope, busy, message, error, onSessionExpired, saved, editing, noteDraft, sourceCourse, "已移除收藏課程。") {
            // Writes favorite = false for the key; the answer without the key then closes any
            // editor or dialog on this course through runSavedCoursesWrite.
            saveFavoriteCourse(api, account, favorite.key, favorite = false, token = token)
        }
}
