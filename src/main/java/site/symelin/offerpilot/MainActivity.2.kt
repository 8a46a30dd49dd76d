package site.symelin.offerpilot

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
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
import androidx.compose.runtime.getValue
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
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val DemoPage = "demo"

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
    // demoPage survives tab switches but only counts on the Admissions tab, so coming back there
    // reopens the same demo or course page.
    val activeDemo = demoPage.takeIf { tab == WorkspaceTab.Admissions }
    // From the demo list this closes to the Admissions home; from the home or a course detail it
    // opens the demo list, so closing a course returns to the list.
    val toggleDemo = { demoPage = if (activeDemo == DemoPage) null else DemoPage }
    // Switches to the Admissions tab and opens the demo list, whichever tab or page was showing.
    val resetAdmissions = { demoPage = DemoPage; tab = WorkspaceTab.Admissions }

    // Back is consumed only off the Admissions home: another tab returns to Admissions, a course
    // goes to the demo list, and the demo list goes home.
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
            colorResource(R.color.brand_window_background)
        } else {
            MaterialTheme.colorScheme.background
        },
        contentColor = MaterialTheme.colorScheme.onBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            if (activeDemo != null) DestinationBar(
                if (activeDemo == DemoPage) R.string.demo else R.string.course_details,
                toggleDemo
            )
            // Each demo page, course and tab gets its own saved-state key, so scroll and input
            // state persist per page rather than per tab.
            saveable.SaveableStateProvider(activeDemo ?: tab.name) {
                when (tab) {
                    WorkspaceTab.Admissions -> when (activeDemo) {
                        null -> AdmissionsHome(
                            resetAdmissions,
                            { tab = WorkspaceTab.Calendar },
                            openWorkspace,
                            openPurchase
                        )

                        DemoPage -> DemoResults(
                            choices,
                            { tab = WorkspaceTab.Choices },
                            { demoPage = it },
                            { id -> changeChoices { it.toggle(id) } }
                        )

                        else -> {
                            // Any demoPage value other than DemoPage must be a key of coursesById,
                            // or getValue throws NoSuchElementException.
                            val course = StarterData.coursesById.getValue(activeDemo)
                            CourseDetail(
                                course,
                                choices.contains(course.id),
                                { changeChoices { it.toggle(course.id) } })
                        }
                    }

                    WorkspaceTab.Choices -> ChoicesScreen(
                        choices.courses,
                        resetAdmissions,
                        { id, target -> changeChoices { it.moveTo(id, target) } },
                        { id -> changeChoices { it.toggle(id) } }
                    )

                    WorkspaceTab.Calendar -> CalendarScreen {
                        // The snackbar shows only when openOfficialCalendar reports failure by
                        // returning false.
                        if (!openOfficialCalendar()) scope.launch { snackbar.showSnackbar(unavailable) }
                    }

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

internal fun officialCalendarUri(language: AppLanguage): Uri {
    val source = Uri.parse("https://www.jupas.edu.hk/tc/calendar/")
    // Only English with the expected host is rewritten, e.g. "/tc/calendar/" becomes
    // "/en/calendar/"; every other case returns the source as is.
    if (language != AppLanguage.English || source.host != "www.jupas.edu.hk") return source
    return source.buildUpon().path(source.path.orEmpty().replaceFirst("/tc/", "/en/")).build()
}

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
    // Makes the try branch evaluate to Unit, the same type as the empty catch branch.
    Unit
} catch (_: IOException) {
}
