package site.symelin.offerpilot

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

/** The app as it starts: MainActivity with the stub server behind it (native graphics decode the captcha as a device does). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val vault get() = NativeSecretFile(ApplicationProvider.getApplicationContext(), "auth", "https://app.example")

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @After
    fun close() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Buys a code through the stub's checkout, marks the order paid, and logs in with it on the login screen. */
    private fun signIn() {
        val code = SignedIn.paidCode()
        launch()
        SignedIn.logIn(compose, code)
    }

    @Test
    fun startShowsLaunchScreenThenGuestWorkspaceWhereBackReturnsToAdmissions() {
        // Frames wait for the test clock, so the first composition (made while the session is
        // restored) stays on screen.
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithContentDescription("OfferPilot").assertExists()
        compose.onNodeWithText("試用示範").assertDoesNotExist()
        compose.mainClock.autoAdvance = true
        waitFor("試用示範")
        listOf("升學", "志願", "日程", "個人").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("志願").performClick()
        compose.onNode(hasText("志願") and isSelected()).assertExists()
        back()
        compose.onNode(hasText("升學") and isSelected()).assertExists()
        compose.onNodeWithText("試用示範").assertExists()
    }

    @Test
    fun signedInHomeOpensAccountPageAndBackReturnsHome() {
        signIn()
        compose.onNodeWithText("升學工具").assertExists()
        compose.onNodeWithContentDescription("個人").performClick()
        compose.onNodeWithText("已登入").assertExists()
        compose.onNodeWithText("近期待辦").assertDoesNotExist()
        back()
        compose.onNodeWithText("近期待辦").assertExists()
        compose.onNodeWithText("已登入").assertDoesNotExist()
    }

    @Test
    fun homeNextActionAndTasksComeFromScoreLockAndCalendarItems() {
        signIn()
        // The stub's lock is not locked until planning confirms scores.
        waitFor("繼續升學規劃")
        compose.onNodeWithText("填寫成績與升學偏好").assertExists()
        compose.onNodeWithText("搜尋八大課程").assertDoesNotExist()
        // The deadline in 5 days and the personal item in 2 are listed; the result release in 45 is not.
        waitFor("JUPAS 報名截止")
        compose.onNodeWithText("準備個人陳述").assertExists()
        compose.onNodeWithText("文憑試放榜").assertDoesNotExist()
    }

    @Test
    fun signingOutEndsOnGuestWorkspaceWithVaultClearedAndTokenEnded() {
        signIn()
        val token = vault.read()!!.getString("session")
        compose.onNodeWithContentDescription("個人").performClick()
        compose.onNodeWithText("登出").performClick()
        compose.onNode(hasText("登出") and hasAnyAncestor(isDialog())).performClick()
        waitFor("試用示範")
        assertNull(vault.read())
        // The logout request goes out after the vault is cleared; from then on the old token is refused.
        compose.waitUntil(20_000) {
            runBlocking { NativeApi("https://app.example").get("/api/planning-context", token = token).status } == 401
        }
    }

    @Test
    fun sessionEndedByServerReturnsToLoginAsExpiredOnNextRefresh() {
        signIn()
        val code = vault.read()!!.getString("code")
        runBlocking { NativeApi("https://app.example").get("/api/logout", token = vault.read()!!.getString("session")) }
        // Back in the foreground, the workspace reads the score lock and the calendar again and meets a 401.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("登入已失效，請重新登入。")
        compose.onNodeWithText("近期待辦").assertDoesNotExist()
        // The code is kept for the next sign-in; only the token is dropped.
        compose.waitUntil(20_000) { vault.read()?.has("session") == false }
        assertEquals(code, vault.read()!!.getString("code"))
    }
}
