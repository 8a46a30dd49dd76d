/*
 * Checks results computed from a locked snapshot through MainActivity. lockedHome signs in, locks
 * scores through the API and cycles the lifecycle so home reads the lock. The first test walks the
 * summary, the Band A list, the course search with its text and school filters, and one course's
 * details. It then ends the session on the server, so the next analysis returns to login. The
 * second switches the app to English and checks that neither the results summary nor the
 * simulation overview keeps a node with Han text.
 */
package site.symelin.offerpilot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

/** The results the engine computes from the locked snapshot, through MainActivity signed in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class NativeResultsTest {
    /**
     * An empty rule: each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    /**
     * Matches substrings and waits up to 30 seconds, so a phrase inside a longer line also counts.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signed in with a locked snapshot, on home. */
    private fun lockedHome(scenario: ActivityScenario<MainActivity>) {
        SignedIn.logIn(compose)
        // Locked after sign-in, so home first loads unlocked and must read the lock again.
        SignedIn.lockScores()
        // Back in the foreground, home reads the lock again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("查看配對結果")
    }

    @Test
    fun resultsFromLockedScoresWithBandsFiltersAndDetails() {
        // use closes the scenario when the block ends, so no After step is needed.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lockedHome(scenario)
            compose.onNodeWithText("查看配對結果").performClick()
            waitFor("已確認成績")
            compose.onNodeWithText("最佳五科").assertExists()
            compose.onNodeWithText("7 / 7").assertExists()
            // Engineering at HKUST weighs mathematics 2 and physics 1.5: 12 + 9 + 5 + 5 + 5 = 36,
            // above last year's median 34: the most competitive course these scores reach.
            compose.onNodeWithText("Band A 推薦").performClick()
            waitFor("工學士（工學院）")
            // [0] takes the first match, since more than one node may show this text, and fails if
            // there is none.
            compose.onAllNodesWithText("36")[0].assertExists()
            compose.onAllNodesWithText("穩")[0].assertExists()
            // Back returns to the summary, then leaves for home, whose course tool opens the course search.
            repeat(2) {
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
            }
            compose.onNodeWithText("搜尋八大課程").performClick()
            waitFor("7 個課程")
            // Typing narrows the seven listed courses to one.
            compose.onNode(hasSetTextAction()).performTextInput("醫")
            waitFor("1 個課程")
            // Clearing the text leaves only the school filter to narrow the list to two.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNodeWithText("篩選院校").performClick()
            compose.onNodeWithText("香港中文大學").performClick()
            compose.onNodeWithText("套用").performClick()
            waitFor("2 個課程")
            // Opens the first of the two listed courses.
            compose.onAllNodesWithText("查看完整資料")[0].performClick()
            waitFor("入學要求")
            // Scrolls the details until the programme page reference for JS4501 is composed; it
            // fails if no such node can be reached.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("jupas.edu.hk/en/programme/cuhk/JS4501", substring = true))
            // A session the server ended: the next analysis meets a 401 and returns to the login.
            runBlocking { SignedIn.api.get("/api/logout", token = SignedIn.token) }
            // Back closes the details, then leaves the course search for home.
            repeat(2) {
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
            }
            waitFor("查看配對結果")
            // The analysis behind this tap is refused, and the app returns to login with the
            // expired message.
            compose.onNodeWithText("查看配對結果").performClick()
            waitFor("登入已失效，請重新登入。")
        }
    }

    // A text with a Han character: one the catalog left in its Chinese source form.
    private val han = Regex("\\p{IsHan}")
    /**
     * Only each Text entry a node carries is checked; its editable text is not.
     */
    private val showsChinese = SemanticsMatcher("shows Chinese") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { han.containsMatchIn(it.text) }
    }

    @Test
    fun inEnglishTheResultsSummaryAndTheSimulationOverviewShowNoChinese() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lockedHome(scenario)
            compose.onNodeWithContentDescription("個人").performClick()
            compose.onNodeWithText("語言").performClick()
            compose.onNodeWithText("English").performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The back press has left the account page, so home's button now shows in English.
            compose.onNodeWithText("View matching results").performClick()
            waitFor("Confirmed scores")
            listOf("Score summary", "Band A recommendations", "Course information", "Best 5", "Eligible courses", "Chinese Language 5")
                .forEach { compose.onNodeWithText(it).assertExists() }
            // The unmerged tree checks every node on its own, not through a merged parent.
            compose.onAllNodes(showsChinese, useUnmergedTree = true).assertCountEquals(0)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Score simulation").performClick()
            waitFor("This year's chosen courses")
            compose.onNodeWithText("Confirm at least one chosen course to start the score simulation.").assertExists()
            compose.onAllNodes(showsChinese, useUnmergedTree = true).assertCountEquals(0)
        }
    }
}
