/*
 * Hosts the signed-in shell: a back stack of NativeDestination values picks which page renders
 * under a header row, while workspace-level effects read the score-lock snapshot, sync calendar
 * items and hand them to the reminder controller. Navigation helpers build a new history list on
 * every change so Compose sees a new value, and they route through premiumLeave, a hook a page can
 * set to decide when a pending move runs. Calendar items carry a stamp made from their JSON text,
 * so an identical poll causes no recomposition and no reminder resync. Pages receive callbacks and
 * shared values, never the history itself.
 */
package site.symelin.offerpilot

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in pages. The last entry of the history is the page shown; the planning, results,
 * report, pathway, course, interview and simulation pages join with their own jobs.
 */
internal enum class NativeDestination(@param:StringRes val title: Int) {
    Home(R.string.home_title),
    Account(R.string.tab_profile),
    Calendar(R.string.calendar_title),
    /**
     * Planning shows the home title in its header.
     */
    Planning(R.string.home_title),
    Results(R.string.results_title),
    // The results page opened on its course search.
    Courses(R.string.results_title),
    Interview(R.string.interview_title),
    Pathways(R.string.pathways_title),
    SavedCourses(R.string.saved_courses_title),
    Report(R.string.report_title),
    Simulation(R.string.simulation_title),
}

@Composable
internal fun NativeSignedWorkspace(
    api: NativeApi,
    auth: NativeAuth,
    account: NativeAccount,
    nativeEngine: NativeAnalysisEngine,
    reminders: NativeReminderController,
    foregroundRefresh: Int,
    reminderRoute: NativeReminderRoute?,
    onConsumeReminderRoute: (NativeReminderRoute) -> Unit,
    onBuyCode: () -> Unit,
) {
    // Kept by rememberSaveable so the back stack survives recreation; the other values here use
    // plain remember and start over. It begins with Home alone.
    val history = rememberSaveable { mutableStateOf(arrayListOf(NativeDestination.Home)) }
    val initialCourse = remember { mutableStateOf("") }
    val selectedPathway = remember { mutableStateOf<JSONObject?>(null) }
    val calendarNavigation = remember { mutableStateOf(CalendarNavigation()) }
    // When set, a function that receives the pending navigation and decides when, or whether, to
    // run it.
    val premiumLeave = remember { mutableStateOf<((() -> Unit) -> Unit)?>(null) }
    // The score-lock body; null until the first good read, and kept through later failed reads.
    val snapshot = remember { mutableStateOf<JSONObject?>(null) }
    val planningFailed = remember { mutableStateOf(false) }
    val planningReload = remember { mutableIntStateOf(0) }
    // An empty stamp means no calendar list has arrived yet.
    val personalItemsStamp = remember { mutableStateOf("") }
    val personalItems = remember { mutableStateOf(JSONArray()) }
    val calendarFailed = remember { mutableStateOf(false) }
    val calendarReload = remember { mutableIntStateOf(0) }
    // Holds back route handling and reminder syncing until useAccount has finished.
    val remindersReady = remember { mutableStateOf(false) }
    val reminderState by reminders.state.collectAsState()
    // A premium page the server refused (no annual entitlement) shows why; rechecking asks again.
    val premiumDenial = remember { mutableStateOf("") }
    // A counter used as a composition key, so bumping it rebuilds the interview page from scratch.
    val premiumRecheck = remember { mutableIntStateOf(0) }
    // Rebuilt for each account; a denial from the server writes its text into premiumDenial.
    val interviewAccess = remember(account) {
        PremiumAccess(api, account, "/api/premium/interview", auth::expireSession) { premiumDenial.value = it }
    }
    // A refusal (no annual entitlement) replaces the simulation page until its recheck.
    val simulationDenied = remember { mutableStateOf<String?>(null) }
    // Same as the interview access, but a denial replaces the simulation page through
    // simulationDenied.
    val simulationAccess = remember(account) {
        PremiumAccess(api, account, "/api/premium/simulation", auth::expireSession) { simulationDenied.value = it }
    }
    // The history is never empty: it starts with Home and going back keeps at least one entry.
    val destination = history.value.last()
    // As the report names it: the server's academic year, else the cycle written as 2027/28.
    val year = nativeText(account.context, "academic_year").ifBlank { account.cycle.replace('_', '/') }
    // Pages are appended without any check, so Home, Results, Planning, Results stacks four
    // entries.
    val open = { page: NativeDestination -> history.value = ArrayList(history.value + page) }
    val scope = rememberCoroutineScope()
    // The results' and pathways' favourite and compare buttons go through the saved-courses calls.
    val saveCourse = { call: suspend () -> SavedCoursesResult -> scope.launch { if (call().expired) auth.expireSession() } }
    val goBack = remember { GoBackFunction(history, initialCourse, selectedPathway, calendarNavigation, premiumLeave) }
    val showCalendar = showCalendarHandler(destination, initialCourse, selectedPathway, calendarNavigation, history, premiumLeave)
    // A fresh id makes the calendar act again on a repeated request for the same item.
    val openCalendar = { itemId: String?, reminderSettings: Boolean ->
        signedWorkspaceShowCalendar(
            history.value.last(), initialCourse, selectedPathway, calendarNavigation, history, premiumLeave,
            null, null, NativeCalendarRequest(System.nanoTime(), itemId, reminderSettings),
        )
    }

    // Enabled only with more than one page, so back on Home is left to the system.
    BackHandler(enabled = history.value.size > 1, onBack = goBack)
    // The reminder store is switched to this account before any route or item reaches it.
    LaunchedEffect(reminders) {
        reminders.useAccount(account.reminderOwner, account.cycle)
        remindersReady.value = true
    }
    LaunchedEffect(reminderRoute, remindersReady.value) {
        // Runs again once remindersReady turns true, so a route that arrived early is handled
        // then.
        val route = reminderRoute ?: return@LaunchedEffect
        if (!remindersReady.value) return@LaunchedEffect
        // Only a reminder this account's store posted opens its item; any other route is dropped.
        if (reminders.ownsRoute(account.reminderOwner, account.cycle, route)) openCalendar(route.itemId, false)
        // The route is consumed whether or not it opened anything, so a foreign route is not tried
        // again.
        onConsumeReminderRoute(route)
    }
    // Each return to the foreground, and each retry, reads the lock again at once.
    LaunchedEffect(foregroundRefresh, planningReload.intValue) {
        try {
            // Sent with the account's cycle, token and analysis id; a 401 ends the session and
            // touches nothing else.
            val response = api.get("/api/score-lock", mapOf("admission_cycle" to account.cycle), account.token, account.analysisId)
            if (response.status == 401) return@LaunchedEffect auth.expireSession()
            // The lock's own cycle must be this account's; anything else is not its planning.
            if (response.ok && response.body.optBoolean("ok") && nativeText(response.body, "admission_cycle") == account.cycle) {
                // A good answer replaces the snapshot; a failure only sets the flag, so home can
                // show the last snapshot beside the error.
                snapshot.value = response.body
                planningFailed.value = false
            } else {
                planningFailed.value = true
            }
        } catch (_: IOException) {
            planningFailed.value = true
        }
    }
    LaunchedEffect(foregroundRefresh, calendarReload.intValue) {
        runCalendarSync(api, account, auth, personalItemsStamp, personalItems, calendarFailed)
    }
    // A new list (a new stamp) is handed to the reminders as a whole, and again once they are turned on.
    LaunchedEffect(personalItemsStamp.value, remindersReady.value, reminderState.enabled) {
        // Nothing is handed over before the first list arrives or before the store belongs to this
        // account.
        if (remindersReady.value && personalItemsStamp.value.isNotEmpty()) {
            reminders.syncItems(account.reminderOwner, account.cycle, personalItems.value)
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.safeDrawingPadding()) {
            // Home shows the shell header with a profile button; every other page shows a back
            // button and its title.
            if (destination == NativeDestination.Home) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { NativeShellSingletons.offerPilotShellHeader() }
                    IconButton({ open(NativeDestination.Account) }) {
                        Icon(painterResource(R.drawable.ic_profile), stringResource(R.string.tab_profile))
                    }
                }
            } else {
                Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 8.dp), Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
                    // The back arrow uses the same goBack as the system back, so premiumLeave
                    // applies to both.
                    IconButton(goBack, content = NativeShellSingletons.backIconComposable)
                    Text(stringResource(destination.title), style = MaterialTheme.typography.titleLarge)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            when (destination) {
                NativeDestination.Home -> NativeHomeScreen(
                    year = year,
                    snapshot = snapshot.value,
                    planningFailed = planningFailed.value,
                    // The stamp stays empty until the first list arrives, which the home shows as
                    // loading.
                    personalItems = personalItems.value.takeIf { personalItemsStamp.value.isNotEmpty() },
                    calendarFailed = calendarFailed.value,
                    onRetryPlanning = { planningFailed.value = false; planningReload.intValue++ },
                    onRetryCalendar = { calendarFailed.value = false; calendarReload.intValue++ },
                    onPlanning = { open(NativeDestination.Planning) },
                    onResults = { open(NativeDestination.Results) },
                    onCourses = { open(NativeDestination.Courses) },
                    onPathways = { open(NativeDestination.Pathways) },
                    onSimulation = { open(NativeDestination.Simulation) },
                    onInterview = { open(NativeDestination.Interview) },
                    onCalendar = { showCalendar(null, null) },
                    onCalendarItem = { id -> openCalendar(id, false) },
                )
                NativeDestination.Account -> NativeAccountPage(
                    auth = auth,
                    year = year,
                    reminders = reminderState,
                    onPurchase = onBuyCode,
                    openReport = { open(NativeDestination.Report) },
                    openReminders = { openCalendar(null, true) },
                )
                NativeDestination.Calendar -> {
                    CalendarWorkspace(
                        api = api,
                        account = account,
                        reminders = reminders,
                        navigation = calendarNavigation.value,
                        onSessionExpired = auth::expireSession,
                        onItemsSynchronized = updateCalendarItemsHandler(personalItemsStamp, personalItems, calendarFailed),
                        onItemSaved = updateCalendarItemHandler(scope, personalItems, reminders, account, personalItemsStamp, calendarFailed),
                    )
                }
                NativeDestination.Planning -> NativePlanningScreen(
                    api = api,
                    account = account,
                    snapshot = snapshot.value,
                    onSessionExpired = auth::expireSession,
                    // The locked body is the workspace's snapshot from now on; home shows it.
                    onConfirmed = { body -> snapshot.value = body; goBack() },
                    onResults = { open(NativeDestination.Results) },
                )
                // Results and Courses share one screen and differ only in startOnCourses.
                NativeDestination.Results, NativeDestination.Courses -> NativeResultsAnalysis(nativeEngine, auth, account, snapshot.value) { analysis ->
                    NativeResultsScreen(
                        analysis, onPlanning = { open(NativeDestination.Planning) }, onReport = { open(NativeDestination.Report) },
                        onPathways = { open(NativeDestination.Pathways) }, onChoice = { open(NativeDestination.Planning) },
                        onFavorite = { key -> saveCourse { saveFavoriteCourse(api, account, key) } },
                        onCompare = { key -> saveCourse { compareSavedCourse(api, account, key) } },
                        onCalendar = { code -> showCalendar(code, null) },
                        onInterview = { open(NativeDestination.Interview) },
                        onOpenFavorites = { open(NativeDestination.SavedCourses) },
                        onOpenComparison = { open(NativeDestination.SavedCourses) },
                        startOnCourses = destination == NativeDestination.Courses,
                    )
                }
                // A denial replaces the page; retry clears it and bumps the recheck key, so key()
                // discards the old interview state and asks the server again.
                NativeDestination.Interview -> if (premiumDenial.value.isNotEmpty()) {
                    PremiumDenied(premiumDenial.value) { premiumDenial.value = ""; premiumRecheck.intValue++ }
                } else {
                    key(premiumRecheck.intValue) { NativeInterview(interviewAccess, premiumLeave) { showCalendar(null, null) } }
                }
                // Opened from home only once the snapshot is locked.
                NativeDestination.Pathways -> snapshot.value?.let { lock ->
                    NativePathwaysScreen(
                        api = api,
                        account = account,
                        snapshot = lock,
                        onSessionExpired = auth::expireSession,
                        onPlanning = { open(NativeDestination.Planning) },
                        onFavorite = { row -> saveCourse { saveFavoriteCourse(api, account, nativeText(row, "key")) } },
                        onCalendar = { programme, channel -> showCalendar(programme, channel) },
                        onOpenFavorites = { open(NativeDestination.SavedCourses) },
                    )
                }
                // The page's calendar requests go through the same handler as the rest of the
                // workspace.
                NativeDestination.SavedCourses -> NativeSavedCoursesScreen(
                    api = api,
                    account = account,
                    onSessionExpired = auth::expireSession,
                    onOpenCalendar = showCalendar,
                    // A course's tool is its interview practice.
                    onOpenCourseTool = { _, _ -> open(NativeDestination.Interview) },
                )
                // Without a snapshot nothing renders under the header.
                NativeDestination.Report -> snapshot.value?.let {
                    NativeReportScreen(api, account, it, nativeEngine, auth::expireSession) { open(NativeDestination.Planning) }
                }
                // Closing the denial clears it, and the next composition shows the simulation page
                // again.
                NativeDestination.Simulation -> simulationDenied.value?.let { message ->
                    PremiumDenied(message) { simulationDenied.value = null }
                } ?: NativeSimulation(simulationAccess, { simulateScore(nativeEngine, account, snapshot.value, it) }) {
                    open(NativeDestination.Planning)
                }
            }
        }
    }
}

/**
 * Drops the last page unless it is the only one. The move is built as a lambda so a premiumLeave
 * hook can run it later; invoke returns Unit, which is never null, so move() runs directly only
 * when no hook is set. Example: [Home, Results, Calendar] becomes [Home, Results] and the calendar
 * navigation is reset.
 */
internal fun signedWorkspaceGoBack(
    historyState: MutableState<ArrayList<NativeDestination>>,
    initialCourseState: MutableState<String>,
    selectedPathwayState: MutableState<JSONObject?>,
    calendarNavigationState: MutableState<CalendarNavigation>,
    premiumLeaveState: MutableState<((() -> Unit) -> Unit)?>,
) {
    val move = {
        val history = historyState.value
        if (history.size > 1) {
            // A new list, so the state sees the change.
            historyState.value = ArrayList(history.subList(0, history.size - 1))
            // What the calendar was opened with belongs to that visit.
            if (history.last() == NativeDestination.Calendar) calendarNavigationState.value = CalendarNavigation()
        }
    }
    // A page guarding unsaved work is asked first and runs the move once leaving is settled.
    premiumLeaveState.value?.invoke(move) ?: move()
}

/**
 * Opens the calendar above destination, on the programme and channel given. A request from the
 * calendar itself changes what it shows without stacking a second calendar.
 */
internal fun signedWorkspaceShowCalendar(
    destination: NativeDestination,
    initialCourseState: MutableState<String>,
    selectedPathwayState: MutableState<JSONObject?>,
    calendarNavigationState: MutableState<CalendarNavigation>,
    historyState: MutableState<ArrayList<NativeDestination>>,
    premiumLeaveState: MutableState<((() -> Unit) -> Unit)?>,
    programme: String?,
    channel: String?,
    request: NativeCalendarRequest? = null,
) {
    // Replaces the calendar navigation whether or not a calendar is already on top, so a request
    // made from the calendar just changes what it shows.
    val move = {
        calendarNavigationState.value = CalendarNavigation(programme, channel, request)
        if (destination != NativeDestination.Calendar) {
            // A new list, so the history state sees the change.
            historyState.value = ArrayList(historyState.value + NativeDestination.Calendar)
        }
    }
    // As in going back, move() runs directly only when no hook is set.
    premiumLeaveState.value?.invoke(move) ?: move()
}

/**
 * Replaces the workspace's calendar list only when its content changed, and always clears the
 * failure flag.
 */
internal fun signedWorkspaceUpdateCalendarItems(
    personalItemsStampState: MutableState<String>,
    personalItemsState: MutableState<JSONArray>,
    calendarFailedState: MutableState<Boolean>,
    items: JSONArray,
) {
    // The stamp is the list's text: a poll bringing the same list changes nothing, so nothing
    // recomposes and the reminders are not synced again.
    val stamp = items.toString()
    // Both values change together, so the stamp always describes the list held.
    if (stamp != personalItemsStampState.value) {
        personalItemsState.value = items
        personalItemsStampState.value = stamp
    }
    // Cleared even when the list was unchanged, since any arrival means the sync worked.
    signedWorkspaceSetCalendarFailed(calendarFailedState, false)
}

/**
 * The only writer of the failure flag in the shown helpers, used for both setting and clearing.
 */
internal fun signedWorkspaceSetCalendarFailed(calendarFailedState: MutableState<Boolean>, failed: Boolean) {
    calendarFailedState.value = failed
}

/** A saved item replaces its old entry (or joins the list) and its reminders follow at once. */
internal fun updateCalendarItem(
    scope: CoroutineScope,
    personalItems: MutableState<JSONArray>,
    reminders: NativeReminderController,
    account: NativeAccount,
    personalItemsStamp: MutableState<String>,
    calendarFailed: MutableState<Boolean>,
    item: JSONObject,
) {
    // Items are matched by their id text; an item with an empty id matches the first entry that
    // also has an empty id.
    val id = nativeText(item, "id")
    val current = nativeObjects(personalItems.value)
    val index = current.indexOfFirst { nativeText(it, "id") == id }
    // With ids [a, b], saving b replaces the second entry in place, while saving c gives [a, b,
    // c].
    val items = if (index < 0) current + item else current.toMutableList().apply { set(index, item) }
    // A new JSONArray is built, so the stamp changes whenever the content does.
    signedWorkspaceUpdateCalendarItems(personalItemsStamp, personalItems, calendarFailed, JSONArray(items))
    // This one item's reminders are synced at once; the stamp change also makes the workspace
    // effect hand over the whole list once it recomposes.
    scope.launch { reminders.syncItem(account.reminderOwner, account.cycle, item) }
}
