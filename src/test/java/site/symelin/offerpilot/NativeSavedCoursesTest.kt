package site.symelin.offerpilot

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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

/**
 * The saved-courses page opened from the results' course section, signed in with confirmed scores.
 * Courses are saved through the calls the results and pathway pages use. The screen is tall so
 * every card of the list is composed at once.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3600dp")
@RunWith(RobolectricTestRunner::class)
class NativeSavedCoursesTest {
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var account: NativeAccount

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @After
    fun close() = scenario.close()

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in, confirms scores (home shows the course tool only then) and saves these favourites. */
    private fun signInWith(vararg favorites: String) {
        val code = SignedIn.paidCode()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
        SignedIn.lockScores()
        val context = runBlocking { SignedIn.api.get("/api/planning-context", mapOf("admission_cycle" to "2027_28"), SignedIn.token).body }
        account = NativeAccount(SignedIn.token, context, "test")
        runBlocking { favorites.forEach { assertEquals(it, saveFavoriteCourse(SignedIn.api, account, it).saved!!.favorites.last().key) } }
        // Back in the foreground, home reads the lock again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("搜尋八大課程")
    }

    /** Opens the page from the results' course section and waits until it shows this many favourites. */
    private fun openSavedCourses(favorites: Int) {
        compose.onNodeWithText("查看配對結果").performClick()
        waitFor("課程資料")
        compose.onNodeWithText("課程資料").performClick()
        waitFor("課程收藏")
        compose.onNodeWithText("課程收藏").performClick()
        waitFor("收藏課程（$favorites）")
    }

    @Test
    fun favouritesTakeNotesJoinTheComparisonAndAreRemoved() {
        signInWith("jupas:JS6963", "jupas:JS5101")
        openSavedCourses(2)
        compose.onNodeWithText("理學士").assertExists()
        compose.onNodeWithText("理學士（理學院）").assertExists()

        compose.onAllNodesWithText("儲存備註")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("留意面試安排")
        compose.onNodeWithText("儲存").performClick()
        waitFor("已儲存備註。")
        compose.onNodeWithText("留意面試安排").assertExists()
        // Reopened, the page shows the note the server keeps.
        repeat(2) {
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }
        openSavedCourses(2)
        compose.onNodeWithText("留意面試安排").assertExists()
        compose.onNodeWithText("編輯已儲存備註").assertExists()

        compose.onAllNodesWithText("加入比較")[0].performClick()
        waitFor("比較清單（1/4）")
        compose.onNodeWithText("加入比較").performClick()
        waitFor("比較清單（2/4）")
        assertEquals(2, compose.onAllNodesWithText("移出比較").fetchSemanticsNodes().size)

        // The removes of the two comparison cards come first, then the favourites'.
        compose.onAllNodesWithText("移除")[2].performClick()
        waitFor("已移除收藏課程。")
        compose.onNodeWithText("收藏課程（1）").assertExists()
        compose.onNodeWithText("比較清單（1/4）").assertExists()
        compose.onNodeWithText("理學士").assertDoesNotExist()
        compose.onNodeWithText("留意面試安排").assertDoesNotExist()
    }

    @Test
    fun comparisonHoldsFourAndRefusesAnUnavailableCourse() {
        val offered = listOf("jupas:JS6963", "jupas:JS6054", "jupas:JS4601", "jupas:JS5101", "jupas:JS5300")
        signInWith(*offered.toTypedArray(), "jupas:JS6212")
        runBlocking {
            offered.take(4).forEach { assertEquals(it, compareSavedCourse(SignedIn.api, account, it).saved!!.comparison.last()) }
            val fifth = compareSavedCourse(SignedIn.api, account, offered[4])
            assertNull(fifth.saved)
            assertEquals("比較清單最多只可加入四個課程。", fifth.message)
            // The withdrawn course cannot join even a shorter list.
            saveComparison(SignedIn.api, account, account.token, offered.take(3))
            val withdrawn = compareSavedCourse(SignedIn.api, account, "jupas:JS6212")
            assertEquals("目前未能提供這個課程的分析，所以不能加入比較。", withdrawn.message)
            saveComparison(SignedIn.api, account, account.token, offered.take(4))
        }
        openSavedCourses(6)
        compose.onNodeWithText("比較清單（4/4）").assertExists()
        // Full, every add is off; the withdrawn course is marked and its note cannot be edited.
        compose.onAllNodesWithText("加入比較").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        compose.onAllNodesWithText("加入比較")[0].assertIsNotEnabled()
        compose.onAllNodesWithText("加入比較")[1].assertIsNotEnabled()
        compose.onNodeWithText("目前未能提供這個課程的分析。已儲存的備註仍可查閱。").assertExists()
        compose.onAllNodesWithText("儲存備註")[5].assertIsNotEnabled()
    }

    @Test
    fun aSessionTheServerEndedReturnsToLoginOnTheNextChange() {
        signInWith("jupas:JS5101")
        openSavedCourses(1)
        runBlocking { SignedIn.api.get("/api/logout", token = account.token) }
        compose.onNodeWithText("加入比較").performClick()
        waitFor("登入已失效，請重新登入。")
        compose.onNodeWithText("收藏課程（1）").assertDoesNotExist()
    }
}
