/*
 * MainActivity hosts one Compose tree that picks a screen from auth state plus a few saveable
 * flags: checkout, a launch screen while the session restores, login, the signed-in workspace, or
 * a guest demo workspace. Lifecycle callbacks feed that tree through Compose state. onResume bumps
 * a refresh counter and sets foreground, and onPause clears it. onCreate and onNewIntent parse
 * reminder routes, and onSaveInstanceState records whether the route was consumed. Guest demo
 * choices are written to SharedPreferences on each real change. A language change is saved locally
 * and, for one cycle value, posted to the server under a mutex.
 */
package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Compose-hosting activity; all screen switching happens inside setContent, with the activity only
 * turning lifecycle events and intents into state.
 */
class MainActivity : ComponentActivity() {
    /**
     * Incremented on every resume, including the first, and passed to the signed-in workspace as a
     * changing value.
     */
    private var foregroundRefresh by mutableIntStateOf(0)
    /**
     * Pending reminder navigation. It is cleared when NativeAuth calls back, when the user closes
     * login, or when the workspace reports that this same route was consumed.
     */
    private var reminderRoute: NativeReminderRoute? by mutableStateOf(null)
    private val updates: NativeUpdateController by viewModels()
    /**
     * Keys the LaunchedEffect that runs updates.observeWhileForeground(). Going false cancels that
     * coroutine, and going true starts a new one.
     */
    private var foreground: Boolean by mutableStateOf(false)
        private set
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * The result itself is ignored; only the return from settings matters.
     */
    private val updateSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { updates.returnedFromSettings() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with the app theme.
        setTheme(R.style.Theme_OfferPilot)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On a fresh start, or when the saved state says the route was still pending, the route is
        // re-read from the intent. After a recreation where it was already consumed, the same
        // intent is not replayed.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("reminder_route_consumed")) {
            reminderRoute = parseNativeReminderRoute(intent)
        }
        val starterPreferences = getSharedPreferences("offerpilot_starter", Context.MODE_PRIVATE)
        val initialLanguage = AppLanguage.stored(applicationContext)
        setContent {
            // Read once for this composition; a missing key passes null to fromStorage.
            val demoChoices = remember {
                mutableStateOf(
                    DemoChoices.fromStorage(starterPreferences.getString("demo_choice_ids", null)),
                )
            }
            val coroutineScope = rememberCoroutineScope()
            // Caches catalogs per language, so switching back to an earlier language does not
            // reload it.
            val catalogs = remember { LinkedHashMap<AppLanguage, AppTextCatalog>() }
            // Serializes the server language posts so two quick changes never send overlapping
            // requests.
            val languageMutex = remember { Mutex() }
            val language = remember { mutableStateOf(initialLanguage) }
            val languagePicker = rememberSaveable { mutableStateOf(false) }
            // Recomputed only when language.value changes, and served from the cache after the
            // first load.
            val catalog = remember(language.value) {
                catalogs.getOrPut(language.value) {
                    loadAppTextCatalog(applicationContext, language.value)
                }
            }
            // The language lambda reads storage on each call. Because AppLanguage.save runs before
            // language.value changes, requests already see the new language.
            val api = remember {
                NativeApi(
                    origin = "https://app.example",
                    language = { AppLanguage.stored(applicationContext) },
                )
            }
            val reminders = remember {
                NativeReminderController(applicationContext, api.origin)
            }
            val auth = remember {
                // The trailing lambda drops any pending reminder route and clears the reminder
                // controller's account when NativeAuth invokes it.
                NativeAuth(applicationContext, api, coroutineScope) {
                    reminderRoute = null
                    reminders.clearAccount()
                }
            }
            val nativeEngine = remember { NativeAnalysisEngine(applicationContext, api) }
            // Runs on first composition and again on each language change.
            LaunchedEffect(language.value) {
                reminders.refreshNotificationChannel(language.value)
            }
            val showCheckout = rememberSaveable { mutableStateOf(false) }
            val showLogin = rememberSaveable { mutableStateOf(false) }
            val showGuestPreview = rememberSaveable { mutableStateOf(false) }
            val signedIn = auth.account
            // Login is shown when explicitly requested, or automatically when the user is not
            // previewing as a guest, has no account, and has a saved code, a restore error or a
            // pending reminder route. For example, a reminder tap while signed out shows login
            // even without a saved code.
            val loginVisible = showLogin.value || (
                !showGuestPreview.value &&
                    signedIn == null &&
                    (auth.hasSavedCode || auth.restoreError != null || reminderRoute != null)
                )
            // Setting showGuestPreview to true is what stops the automatic login condition from
            // reopening the screen at once.
            val closeLogin = {
                auth.cancelLoginAttempt()
                reminderRoute = null
                showLogin.value = false
                showGuestPreview.value = true
            }

            // Restore runs once per NativeAuth instance, which is remembered for the composition.
            LaunchedEffect(auth) { auth.restore() }
            LaunchedEffect(foreground) {
                if (foreground) updates.observeWhileForeground()
            }
            // A new reminder route clears checkout and guest preview, so the login or signed-in
            // branch can take over.
            LaunchedEffect(reminderRoute) {
                if (reminderRoute != null) {
                    showCheckout.value = false
                    showGuestPreview.value = false
                }
            }
            // Keyed on the token, so each new sign-in clears the explicit login and preview flags;
            // a null account does nothing.
            LaunchedEffect(signedIn?.token) {
                if (signedIn != null) {
                    showLogin.value = false
                    showGuestPreview.value = false
                }
            }
            AppLanguageProvider(
                language = language.value,
                catalog = catalog,
                onOpenLanguage = { languagePicker.value = true },
            ) {
            OfferPilotTheme {
                // Enabled only when login is actually on screen, because checkout and restoring
                // rank above it in the when below.
                BackHandler(
                    enabled = loginVisible && !showCheckout.value && !auth.restoring,
                    onBack = closeLogin,
                )
                // Branch order sets priority: checkout, then restoring, then login, then
                // signed-in, then the guest workspace.
                when {
                    // When a code is ready, it is handed to auth and login is opened explicitly,
                    // leaving guest preview.
                    showCheckout.value -> NativeCheckoutScreen(
                        api = api,
                        onBack = { showCheckout.value = false },
                        onCodeReady = { code ->
                            auth.prepareCode(code)
                            showCheckout.value = false
                            showLogin.value = true
                            showGuestPreview.value = false
                        },
                    )
                    auth.restoring -> BrandLaunchScreen()
                    loginVisible -> NativeLoginScreen(
                        auth = auth,
                        onBack = closeLogin,
                        onBuyCode = { showCheckout.value = true },
                    )
                    // Keying on reminderOwner and cycle drops all workspace composition state when
                    // either one changes.
                    signedIn != null -> key(signedIn.reminderOwner, signedIn.cycle) {
                        // The consume callback clears the route only if it is still the one passed
                        // in, so a newer route that arrived meanwhile survives.
                        NativeSignedWorkspace(
                            api = api,
                            auth = auth,
                            account = signedIn,
                            nativeEngine = nativeEngine,
                            reminders = reminders,
                            foregroundRefresh = foregroundRefresh,
                            reminderRoute = reminderRoute,
                            onConsumeReminderRoute = { consumed ->
                                if (consumed == reminderRoute) reminderRoute = null
                            },
                            onBuyCode = { showCheckout.value = true },
                        )
                    }
                    else -> {
                        // changeChoices applies an update function to the current choices;
                        // identity comparison decides whether anything is stored.
                        OfferPilotWorkspace(
                            choices = demoChoices.value,
                            changeChoices = { update ->
                                val newState = update(demoChoices.value)
                                if (newState !== demoChoices.value) {
                                    // Reached only when the update returned a different instance,
                                    // so an unchanged toggle causes no state write or preference
                                    // edit.
                                    demoChoices.value = newState
                                    starterPreferences.edit {
                                        putString(
                                            "demo_choice_ids",
                                            newState.toStorage(),
                                        )
                                    }
                                }
                            },
                            openWorkspace = {
                                showGuestPreview.value = false
                                showLogin.value = true
                            },
                            openPurchase = { showCheckout.value = true },
                            openOfficialCalendar = {
                                try {
                                    // Returns true once the browser intent starts, or false when
                                    // no activity handles a browsable VIEW. The workspace shows a
                                    // snackbar on false.
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            officialCalendarUri(language.value),
                                        ).addCategory(Intent.CATEGORY_BROWSABLE),
                                    )
                                    true
                                } catch (e: ActivityNotFoundException) {
                                    false
                                }
                            },
                        )
                    }
                }
                // Drawn after the main screen in the same theme. It is told to hold back during
                // checkout, restoring or login submission.
                NativeUpdateUi(
                    updates = updates,
                    foreground = foreground,
                    blockedByCurrentTask = showCheckout.value || auth.restoring || auth.submitting,
                    openSettings = { updateSettings.launch(it) },
                    openConfirmation = { intent ->
                        startActivity(intent)
                    },
                )
                if (languagePicker.value) {
                    LanguagePicker(
                        current = language.value,
                        onChoose = { selected ->
                            languagePicker.value = false
                            if (selected != language.value) {
                                // Saved before the state changes so the api language lambda
                                // already returns the new value.
                                AppLanguage.save(applicationContext, selected)
                                language.value = selected
                                // Only an account whose cycle equals this literal gets the
                                // server-side sync. signedIn is the account captured when the
                                // picker was composed.
                                if (signedIn?.cycle == "2027_28") {
                                    coroutineScope.launch {
                                        languageMutex.withLock {
                                            syncCalendarEmailLanguage(api, signedIn, selected)
                                        }
                                    }
                                }
                            }
                        },
                        onDismiss = { languagePicker.value = false },
                    )
                }
            }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a reminder route are ignored and the current intent stays. Otherwise
        // setIntent makes a later recreation re-read this route.
        val route = parseNativeReminderRoute(intent) ?: return
        setIntent(intent)
        reminderRoute = route
    }

    override fun onResume() {
        super.onResume()
        // Incremented before foreground is set, so both changes land in the same frame.
        foregroundRefresh += 1
        foreground = true
    }

    override fun onPause() {
        // Cleared before super.onPause, so observation stops as the activity leaves the
        // foreground.
        foreground = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // True when no route is pending, which tells onCreate after recreation not to re-parse the
        // intent.
        outState.putBoolean("reminder_route_consumed", reminderRoute == null)
        super.onSaveInstanceState(outState)
    }
}

/**
 * Marker value of demoPage for the demo result list; any other non-null value is a course id.
 */
private const val DemoPage = "demo"

/**
 * Guest workspace with four tabs. The Admissions tab also has a nested page state: home when null,
 * demo results for DemoPage, or a course detail for a course id. All choice edits go through
 * changeChoices as update functions.
 */
@Composable
internal fun OfferPilotWorkspace(
    choices: DemoChoices,
    changeChoices: ((DemoChoices) -> DemoChoices) -> Unit,
    openWorkspace: () -> Unit,
    openPurchase: () -> Unit,
    openOfficialCalendar: () -> Boolean
) {
    var tab by rememberSaveable { mutableStateOf(WorkspaceTab.Admissions) }
    var demoPage by rememberSaveable { mutableStateOf<String?>(null) }
    val saveable = rememberSaveableStateHolder()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val unavailable = stringResource(R.string.browser_unavailable)
    // The page applies only on Admissions. Other tabs hide it, but demoPage stays saved, so going
    // back to Admissions restores it.
    val activeDemo = demoPage.takeIf { tab == WorkspaceTab.Admissions }
    // From the demo list this returns to home, and from home or a course detail it opens the demo
    // list. For example, back on a course detail lands on the list, and back again lands on home.
    val toggleDemo = { demoPage = if (activeDemo == DemoPage) null else DemoPage }
    // Opens the demo list and also forces the Admissions tab, as used from other tabs.
    val resetAdmissions = { demoPage = DemoPage; tab = WorkspaceTab.Admissions }

    // Back on another tab returns to Admissions. On an Admissions page it steps through
    // toggleDemo, and on Admissions home it is disabled so the system handles it.
    BackHandler(enabled = tab != WorkspaceTab.Admissions || activeDemo != null) {
        if (tab == WorkspaceTab.Admissions) toggleDemo() else tab = WorkspaceTab.Admissions
    }

    Scaffold(
        bottomBar = {
            Column {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                    WorkspaceTab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = tab == item,
                            onClick = { tab = item },
                            icon = { Icon(painterResource(item.icon), contentDescription = null) },
                            label = { Text(stringResource(item.label)) },
                            colors = offerPilotNavigationItemColors()
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbar) },
        containerColor = if (tab == WorkspaceTab.Admissions && activeDemo == null) {
            // The brand background is used only on Admissions home; every page and other tab uses
            // the theme background.
            colorResource(R.color.brand_window_background)
        } else {
            MaterialTheme.colorScheme.background
        },
        contentColor = MaterialTheme.colorScheme.onBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            // The close icon runs toggleDemo, the same step as system back.
            if (activeDemo != null) DestinationBar(
                if (activeDemo == DemoPage) R.string.demo else R.string.course_details,
                toggleDemo
            )
            // Each page id or tab name gets its own saved-state slot, so scroll and other saveable
            // state survive moving between them.
            saveable.SaveableStateProvider(activeDemo ?: tab.name) {
                when (tab) {
                    WorkspaceTab.Admissions -> when (activeDemo) {
                        null -> AdmissionsHome(
                            resetAdmissions,
                            { tab = WorkspaceTab.Calendar },
                            openWorkspace,
                            openPurchase
                        )

                        // Choosing a course stores its id in demoPage, which opens the else branch
                        // below.
                        DemoPage -> DemoResults(
                            choices,
                            { tab = WorkspaceTab.Choices },
                            { demoPage = it },
                            { id -> changeChoices { it.toggle(id) } }
                        )

                        else -> {
                            // getValue throws when the saved id is not in coursesById.
                            val course = StarterData.coursesById.getValue(activeDemo)
                            CourseDetail(
                                course,
                                choices.contains(course.id),
                                { changeChoices { it.toggle(course.id) } })
                        }
                    }

                    // Reordering and removal are expressed as updates, so they persist through the
                    // same identity check.
                    WorkspaceTab.Choices -> ChoicesScreen(
                        choices.courses,
                        resetAdmissions,
                        { id, target -> changeChoices { it.moveTo(id, target) } },
                        { id -> changeChoices { it.toggle(id) } }
                    )

                    WorkspaceTab.Calendar -> CalendarScreen {
                        // Failure to open a browser shows the browser-unavailable text as a
                        // snackbar.
                        if (!openOfficialCalendar()) scope.launch { snackbar.showSnackbar(unavailable) }
                    }

                    // Clearing replaces the choices with DemoChoices.Empty; if they were already
                    // that instance, nothing is written.
                    WorkspaceTab.Profile -> GuestAccountScreen(
                        hasChoices = choices.courses.isNotEmpty(),
                        openLogin = openWorkspace,
                        openPurchase = openPurchase,
                        clearChoices = { changeChoices { DemoChoices.Empty } }
                    )
                }
            }
        }
    }
}

/**
 * Top bar for nested Admissions pages, followed by a divider.
 */
@Composable
private fun DestinationBar(title: Int, back: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = back) { Icon(painterResource(R.drawable.ic_close), null) }
        Text(
            stringResource(title),
            style = MaterialTheme.typography.titleLarge
        )
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * Only English on one specific host is rewritten; any other language or host returns the parsed
 * source unchanged. For example, a path "/tc/a/cal.html" becomes "/en/a/cal.html", and only the
 * first "/tc/" is replaced.
 */
internal fun officialCalendarUri(language: AppLanguage): Uri {
    val source = Uri.parse(StarterData.calendarSource)
    if (language != AppLanguage.English || source.host != "www.jupas.edu.hk") return source
    return source.buildUpon().path(source.path.orEmpty().replaceFirst("/tc/", "/en/")).build()
}

/**
 * Posts the admission cycle and language tag with the account token. An IOException is swallowed,
 * so the caller gets Unit whether or not the post succeeded.
 */
internal suspend fun syncCalendarEmailLanguage(
    api: NativeApi,
    account: NativeAccount,
    language: AppLanguage
) = try {
    api.post(
        "/api/student/calendar/reminders/language",
        JSONObject().put("admission_cycle", account.cycle).put("language", language.tag),
        token = account.token
    )
    Unit
} catch (_: IOException) {
}
