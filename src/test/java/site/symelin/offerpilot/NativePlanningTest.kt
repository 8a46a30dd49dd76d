/*
 * Drives the planning flow through MainActivity while signed in. Scores are typed into the page's
 * lazy list, electives are chosen in a dialog, preferences are picked, and a confirmation then
 * locks the snapshot on the stub. tap and score scroll the list that has a scroll-to-index action,
 * so lazy items are composed before they are looked up. The first test reads /api/score-lock to
 * check what the server stored. The second checks validation, a refused confirmation and an ended
 * session.
 */
package site.symelin.offerpilot

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

/** The planning profile from home, signed in, against the stub's confirm-scores and score lock. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class NativePlanningTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set in openPlanning, which both tests call before close runs.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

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

    /** Scrolls the page's list to the text and taps it. */
    private fun tap(text: String) {
        // performScrollToNode composes the lazy item first; onNodeWithText alone would miss an
        // item not yet composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun score(subject: String, level: String) {
        // Matching the subject together with a set-text action picks the score field, not other
        // text with the same name.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(subject) and hasSetTextAction())
        // Replacement overwrites the earlier value, so a corrected score takes the old one's
        // place.
        compose.onNode(hasText(subject) and hasSetTextAction()).performTextReplacement(level)
    }

    private fun openPlanning() {
        val code = SignedIn.paidCode()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
        waitFor("繼續升學規劃")
        compose.onNodeWithText("繼續升學規劃").performClick()
        waitFor("輸入文憑試成績")
    }

    /** The core subjects at these levels, and physics and chemistry chosen as electives at 5* and 5. */
    private fun fillScores(chinese: String) {
        score("中文", chinese)
        score("英文", "5")
        score("數學", "5")
        tap("選擇選修科目")
        listOf("物理", "化學").forEach { subject ->
            val list = compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog()))
            list.performScrollToNode(hasText(subject))
            compose.onNode(hasText(subject) and hasAnyAncestor(isDialog())).performClick()
        }
        compose.onNodeWithText("完成").performClick()
        // These fields exist only once the electives are chosen, so they are filled after the
        // dialog closes.
        score("物理", "6")
        score("化學", "5")
    }

    @Test
    fun planningFromHomeConfirmsScoresAndPreferencesAndLocksTheSnapshot() {
        openPlanning()
        fillScores("5")
        tap("下一步")
        waitFor("設定個人配對")
        // The draft is on the device: a new activity comes back to the same step and answers.
        scenario.recreate()
        // The new activity may reopen the step itself or show home's continue button; either
        // counts, and the next line handles the second case.
        compose.waitUntil(20_000) {
            listOf("設定個人配對", "繼續升學規劃").any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        }
        if (compose.onAllNodes(hasText("繼續升學規劃")).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("繼續升學規劃").performClick()
        waitFor("設定個人配對")
        tap("電腦科學")
        tap("香港大學")
        tap("下一步")
        waitFor("核對成績與偏好")
        // Physics, entered as 6, shows as 5*, in line with the hint that 7 stands for 5**.
        compose.onNodeWithText("5*").assertExists()
        tap("確認成績及偏好")
        compose.onNodeWithText("確認綁定").performClick()
        // Home shows the locked state and its tools.
        waitFor("成績與偏好已確認")
        compose.onNodeWithText("搜尋八大課程").assertExists()
        val lock = runBlocking {
            SignedIn.api.get("/api/score-lock", mapOf("admission_cycle" to "2027_28"), SignedIn.token).body
        }
        assertTrue(lock.getBoolean("locked"))
        // The server keeps the numeric level 6, not the 5* label.
        assertEquals(6, lock.getJSONObject("effective_profile").getJSONObject("scores").getInt("physics"))
        assertEquals(listOf("school:HKU", "program:computer_science"), nativeStrings(lock.getJSONArray("preferences")))
        assertEquals(listOf("電腦科學"), nativeStrings(lock.getJSONObject("effective_profile").getJSONArray("career_interests")))
    }

    @Test
    fun badOrMissingScoresStopAServerRefusalKeepsTheDraftAndA401EndsTheSession() {
        openPlanning()
        fillScores("8")
        // 8 lies outside 1 to 7, so the field shows the range hint at once.
        compose.onNodeWithText("請輸入 1 至 7（5** 為 7）。").assertExists()
        tap("下一步")
        waitFor("請輸入中文的成績（1 至 7）。")
        // The step did not advance.
        compose.onNodeWithText("設定個人配對").assertDoesNotExist()
        score("中文", "5")
        // Two taps: past the scores, then past the preferences with none chosen.
        tap("下一步")
        tap("下一步")
        waitFor("核對成績與偏好")
        // Another device confirmed first: the server refuses, and the review stays with its answers.
        SignedIn.lockScores()
        tap("確認成績及偏好")
        compose.onNodeWithText("確認綁定").performClick()
        waitFor("暫時未能確認資料，請稍後再試。")
        // The review still shows the entered scores.
        compose.onNodeWithText("5*").assertExists()
        // A session the server ended sends the next confirmation back to the login screen.
        runBlocking { SignedIn.api.get("/api/logout", token = SignedIn.token) }
        tap("確認成績及偏好")
        compose.onNodeWithText("確認綁定").performClick()
        waitFor("登入已失效，請重新登入。")
    }
}
