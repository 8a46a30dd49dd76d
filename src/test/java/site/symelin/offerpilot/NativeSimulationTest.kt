/*
 * Runs the score simulation end to end through MainActivity. Each test signs in with a paid code,
 * locks the baseline scores, and brings the activity back to the foreground so home reloads the
 * lock. Only then does it open the simulation. The tests then pick target courses, enter mock
 * grades through the menus and submit. They check the advice, the reopened record and the saved
 * PDF, with expected scores taken from the stub's own course data. Every step waits on visible
 * text because the stub answers asynchronously.
 */
package site.symelin.offerpilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

/** The score simulation opened from the signed-in home, over the stub's simulation endpoints. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class NativeSimulationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    // The locked baseline's subjects as the grade menus name them, with the mock levels to enter.
    private val mock = linkedMapOf(
        "biology" to ("生物" to "3"), "chemistry" to ("化學" to "4"), "chinese" to ("中文" to "4"),
        "english" to ("英文" to "2"), "math" to ("數學" to "5*"), "physics" to ("物理" to "5"),
    )
    /**
     * The same grades as numbers for the stub's course scorer; math's menu grade 5* is counted as
     * 6 here.
     */
    private val levels = mapOf("biology" to 3, "chemistry" to 4, "chinese" to 4, "english" to 2, "math" to 6, "physics" to 5)

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @After
    fun close() = scenario.close()

    /**
     * Returns once at least one node carries the text, failing after 30 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    // Texts off screen are scrolled to first; those on a page that does not scroll are tapped where they are.
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Signed in with a locked snapshot, on the simulation's overview. */
    private fun openSimulation(entitled: Boolean = true): String {
        val code = SignedIn.paidCode()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
        SignedIn.lockScores()
        // Removed only after sign-in and locking, so those steps run with the entitlement and the
        // simulation's own check finds it gone.
        if (!entitled) StubServer.setAnnualEntitlement(code, false)
        // Back in the foreground the workspace reads the lock again; the locked home offers the course search.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("搜尋八大課程")
        tap("成績模擬")
        // The code is returned so a test can restore the entitlement for the same account.
        return code
    }

    /**
     * Opens the picker, ticks each named course, confirms, and waits until the form accepts
     * grades.
     */
    private fun chooseTargets(vararg names: String) {
        waitFor("新增心儀課程")
        tap("新增心儀課程")
        waitFor("核對所選課程")
        names.forEach { tap(it) }
        tap("核對所選課程")
        waitFor("心儀課程已確認，可輸入本次模擬成績。")
    }

    private fun enterGrades(name: String) {
        // Each value is a menu label and a grade, visited in insertion order; the label's prompt
        // opens the menu, then the grade's text is tapped.
        mock.values.forEach { (subject, level) ->
            tap("$subject：請選等級")
            compose.onNodeWithText(level).performClick()
        }
        // Matching both the label and a set-text action picks the input field, not a plain text
        // node with the same words.
        compose.onNode(hasText("模擬考名稱 / 學校 / 日期") and hasSetTextAction()).performScrollTo().performTextInput(name)
    }

    /**
     * The expected line applies the stub course's score() to the numeric levels and formats it
     * with number(); single fails unless exactly one stub course has the code.
     */
    private fun scoreLine(code: String) =
        "本次課程分 ${number(StubServer.courses.single { it.code == code }.score(levels))} · 計分公式 2027"

    @Test
    fun choosesTargetsRecordsAnExamSeesComputedAdviceReopensItAndSavesThePdf() {
        openSimulation()
        chooseTargets("理學士", "工程學士")
        enterGrades("第一次模擬考")
        tap("分析並儲存本次成績")
        // The course scores the release's engine worked out from the mock levels.
        waitFor(scoreLine("JS6963"))
        compose.onNodeWithText(scoreLine("JS6054")).assertExists()
        // English 2 is short of the courses' level 3, so the plan raises it first.
        assertTrue(compose.onAllNodes(hasText("英國語文 2 → 3，提升 1 級")).fetchSemanticsNodes().isNotEmpty())

        tap("返回成績模擬")
        waitFor("第一次模擬考")
        tap("查看成績及建議")
        waitFor(scoreLine("JS6054"))

        tap("預覽成績模擬 PDF")
        waitFor("PDF分析")
        tap("PDF分析")
        val saved = ByteArrayOutputStream()
        // Each poll checks for a started activity-for-result. Once a create-document request
        // appears, it gives a content uri an output stream and returns that uri as the result.
        // asked then ends the wait.
        compose.waitUntil(30_000) {
            var asked = false
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult ?: return@onActivity
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                val uri = Uri.parse("content://documents/simulation.pdf")
                shadowOf(activity.contentResolver).registerOutputStream(uri, saved)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
                asked = true
            }
            asked
        }
        waitFor("檔案已儲存。")
        // A PDF file begins with the five bytes %PDF-, so this shows the written stream holds one.
        assertTrue(saved.toByteArray().decodeToString(0, 5) == "%PDF-")
    }

    @Test
    fun thePickerStopsAtTheTargetLimitAndAFullLockOffersNoMore() {
        openSimulation()
        waitFor("新增心儀課程")
        tap("新增心儀課程")
        waitFor("核對所選課程")
        listOf("理學士", "工程學士", "內外全科醫學士", "工商管理學士").forEach { tap(it) }
        // A fifth course cannot be ticked past the limit of four.
        compose.onNodeWithText("理學士（理學院）").assertIsNotEnabled()
        tap("核對所選課程")
        waitFor("4／4 個已確認")
        compose.onNodeWithText("新增心儀課程").assertDoesNotExist()
    }

    @Test
    fun gradesComeOnlyFromTheTableAndARefusedRecordKeepsThemWithTheMessage() {
        openSimulation()
        chooseTargets("理學士")
        tap("中文：請選等級")
        // The menu offers the prompt and U to 5** only.
        listOf("U", "1", "2", "3", "4", "5", "5*", "5**").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("6").assertDoesNotExist()
        compose.onNodeWithText("4").performClick()
        // With one grade set and no exam name, submitting stays off.
        compose.onNodeWithText("分析並儲存本次成績").performScrollTo().assertIsNotEnabled()
        mock.values.filter { it.first != "中文" }.forEach { (subject, level) ->
            tap("$subject：請選等級")
            compose.onNodeWithText(level).performClick()
        }
        compose.onNode(hasText("模擬考名稱 / 學校 / 日期") and hasSetTextAction()).performScrollTo().performTextInput("校內模擬考")
        // All six grades and a name make it available.
        compose.onNodeWithText("分析並儲存本次成績").assertIsEnabled()
        tap("分析並儲存本次成績")
        waitFor(scoreLine("JS6963"))
        tap("返回成績模擬")
        // The same exam again: the server refuses it, and the form keeps what was entered.
        waitFor("沿用上次成績")
        // This refills the last grades, and the same name is typed again, so the record matches
        // the one saved before.
        tap("沿用上次成績")
        compose.onNode(hasText("模擬考名稱 / 學校 / 日期") and hasSetTextAction()).performScrollTo().performTextInput("校內模擬考")
        tap("分析並儲存本次成績")
        waitFor("同一日期已有同名的模擬考紀錄。")
        // Every subject's menu still shows its entered grade after the refusal.
        mock.values.forEach { (subject, level) -> compose.onNodeWithText("$subject：$level").assertExists() }
    }

    @Test
    fun withoutTheEntitlementTheDenialShowsUntilARecheckFindsIt() {
        val code = openSimulation(entitled = false)
        waitFor("此功能需要本年度進階權益。")
        // Only the server changes here; the page keeps the denial until the recheck asks again.
        StubServer.setAnnualEntitlement(code, true)
        tap("重新核對年度權益")
        waitFor("新增心儀課程")
    }
}
