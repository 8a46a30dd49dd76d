/*
 * Drives interview practice through MainActivity under Robolectric, with each test also reading or
 * changing the stub server's state through SignedIn.api alongside the taps. signIn launches the
 * activity that close later shuts, so every test calls it first. interview and act read and write
 * the same endpoint the page uses, always for the 2027_28 cycle. savedNotes chains two reads, the
 * open attempt and then that attempt by id, so assertions see what autosave stored rather than
 * what the screen shows.
 */
package site.symelin.offerpilot

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

/** Interview practice as a signed-in student reaches it from home, and the rules its notes rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class NativeInterviewTest {
    /**
     * An empty rule: ActivityScenario launches MainActivity, and the rule only finds and drives
     * the Compose content inside it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Assigned only in signIn, so close relies on signIn having run earlier in the test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val base = "/api/premium/interview"

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @After
    fun close() = scenario.close()

    private fun signIn(code: String = SignedIn.paidCode()) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
    }

    /**
     * Polls for up to 20 seconds until some node's text equals the argument exactly, and fails the
     * test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Dialog buttons sit in a window of their own, outside the page's scroll. */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openInterview() {
        // The home tile may not be composed yet in its lazy list, so the list scrolls until a node
        // with that text exists; only then can it be found and clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("面試準備"))
        compose.onNodeWithText("面試準備").performClick()
    }

    /**
     * The cycle pair is added last, so it replaces any admission_cycle the caller put in the
     * query. The call blocks the test thread, and only the response body is kept.
     */
    private fun interview(query: Map<String, String> = emptyMap()) = runBlocking {
        SignedIn.api.get(base, query + ("admission_cycle" to "2027_28"), SignedIn.token).body
    }

    private fun act(action: String, fields: JSONObject) = runBlocking {
        // put changes the caller's object, adding the cycle and the action to it before it is
        // posted.
        SignedIn.api.post(base, fields.put("admission_cycle", "2027_28").put("action", action), token = SignedIn.token).body
    }

    /** The notes of the student's open attempt, as the server keeps them. */
    private fun savedNotes(): JSONObject {
        // getJSONObject throws when the student has no open attempt, so this only works between
        // start and submit.
        val open = interview().getJSONObject("open_attempt")
        return interview(mapOf("attempt_id" to open.getString("id"))).getJSONObject("attempt").getJSONObject("answers")
    }

    @Test
    fun practiceFromHomeChoosesTargetWritesSavedNotesSubmitsAndListsTheRecord() {
        signIn()
        openInterview()
        waitFor("選擇面試課程")
        tap("選擇面試課程")
        // The picker opens once the interview is loaded again.
        waitFor("搜尋院校、課程或編號")
        // The search field is the only editable node at this point, so matching on the set-text
        // action finds it.
        compose.onNode(hasSetTextAction()).performTextInput("JS6963")
        tap("理學士")
        tap("核對所選課程")
        waitFor("已確認本年度面試課程。")
        tap("開始練習")
        waitFor("請簡單介紹你自己。")
        compose.onNode(hasSetTextAction()).performTextInput("喜歡解難，帶領學會")
        tap("下一題")
        waitFor("分享一次你克服困難的經驗。")
        compose.onNode(hasSetTextAction()).performTextInput("數學成績下滑後整理錯題")
        // The second note reaches the server by autosave once typing pauses.
        compose.waitUntil(20_000) { savedNotes().length() == 2 }
        assertEquals("喜歡解難，帶領學會", savedNotes().getString("intro"))
        assertEquals("數學成績下滑後整理錯題", savedNotes().getString("challenge"))
        tap("提交並查看示例")
        // This is a dialog button, so it uses click, not tap, which would try to scroll it.
        click("確認提交")
        waitFor("中四時我的數學成績下滑，我每星期整理錯題……")
        tap("返回練習桌")
        // The desk's buttons stay disabled while leaving the attempt reloads the desk; a tap before then is lost.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("我的練習及舊版資料") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("我的練習及舊版資料")
        waitFor("查看練習")
        compose.onNodeWithText("已提交", substring = true).assertExists()
        compose.onNodeWithText("理學士").assertExists()
    }

    @Test
    fun notesAreCutAtTheLimitAndAStaleRevisionOffersTheSavedVersion() {
        signIn()
        // Locks the course through the API so this test skips the picker; the start that follows
        // opens the attempt the page then offers to resume.
        act("lock", JSONObject().put("course_keys", JSONArray(listOf("jupas:JS6963"))))
        val attempt = act("start", JSONObject().put("target_key", "jupas:JS6963").put("language", "zh-Hant")).getJSONObject("attempt")
        openInterview()
        waitFor("繼續未提交的練習")
        tap("繼續未提交的練習")
        waitFor("請簡單介紹你自己。")
        // 4,001 emoji are 8,002 chars; the note keeps 4,000 code points without splitting a pair.
        compose.onNode(hasSetTextAction()).performTextInput("😀".repeat(4001))
        waitFor("4000 / 4000")
        // The server copy must be exactly 4,000 emoji, so autosave sends the cut note, not the
        // typed text.
        compose.waitUntil(20_000) { savedNotes().optString("intro") == "😀".repeat(4000) }
        // Another device saves the revision this page holds, so the page's next save is stale.
        val saved = JSONObject(interview(mapOf("attempt_id" to attempt.getString("id"))).getJSONObject("attempt").toString())
        // Saving with that revision succeeds here and leaves the page's held revision behind the
        // server's.
        act("save", JSONObject().put("attempt_id", saved.getString("id")).put("revision", saved.getInt("revision"))
            .put("answers", JSONObject().put("intro", "另一部裝置的備註")).put("current_index", 0))
        // This edit makes the page autosave with its old revision, which the server refuses.
        compose.onNode(hasSetTextAction()).performTextReplacement("本機")
        waitFor("這組練習已有較新的儲存版本，本頁的修改未能儲存。")
        tap("載入已儲存版本")
        click("載入")
        waitFor("已載入已儲存的版本。")
        compose.onNode(hasSetTextAction() and hasText("另一部裝置的備註")).assertExists()
    }

    @Test
    fun deniedEntitlementShowsTheDenialUntilRecheckedAndAnEndedSessionReturnsToLogin() {
        val code = SignedIn.paidCode()
        signIn(code)
        // Turned off after sign-in but before the page loads, so the interview page's first load
        // is refused.
        StubServer.setAnnualEntitlement(code, false)
        openInterview()
        waitFor("此帳戶未有本年度面試練習權益。")
        // Rechecking asks the server again; nothing else lets the page through.
        StubServer.setAnnualEntitlement(code, true)
        tap("重新核對年度權益")
        waitFor("選擇面試課程")
        runBlocking { SignedIn.api.get("/api/logout", token = SignedIn.token) }
        tap("我的練習及舊版資料")
        waitFor("登入已失效，請重新登入。")
    }
}
