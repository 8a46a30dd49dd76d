/*
 * Tests the other-pathways page in two ways. The first goes through MainActivity after sign-in and
 * locking, covering recommendations, the paged catalogue, filters, details and the comparison
 * list. The second composes NativePathwaysScreen directly with an account built from raw API
 * calls. It checks the unlocked gate and an answer for a different snapshot. The top-level helpers
 * wait on text and scroll a list before tapping, since most targets lie below the first screen.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

/**
 * Returns once some node carries the text, failing after 20 s.
 */
private fun ComposeTestRule.waitFor(text: String) = waitUntil(20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The reverse wait: returns once no node carries the text.
 */
private fun ComposeTestRule.waitGone(text: String) = waitUntil(20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/** Scrolls the page's list to the text, then taps it. */
private fun ComposeTestRule.tapListed(text: String) {
    // onNode expects a single scrollable node, so the page must have exactly one list.
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

/** Other pathways from home, signed in with a locked snapshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class PathwaysTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @Test
    fun recommendationsBrowseDetailsAndComparison() {
        val code = SignedIn.paidCode()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
        SignedIn.lockScores()
        // Back in the foreground, home reads the lock again and offers the pathway tool.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitFor("其他升學路徑")
        compose.onNodeWithText("其他升學路徑").performClick()

        // The self-financed block recommends its course with the score its formula gives these
        // scores: the best five levels, 6 + 6 + 5 + 5 + 5.
        compose.waitFor("香港 · 自資學士")
        compose.onNodeWithText("應用科學學士（自資）").assertExists()
        compose.onNodeWithText("27 分").assertExists()

        // The Hong Kong catalogue: twelve courses, six a page.
        compose.onNodeWithText("Compare").performClick()
        compose.waitFor("香港所有課程")
        // The first course link opens the Hong Kong catalogue.
        compose.onAllNodes(hasText("查看課程")).onFirst().performClick()
        compose.waitFor("找到 12 個課程")
        compose.tapListed("下一頁")
        // Twelve courses at six a page: page two shows the business course and no longer the
        // medicine course.
        compose.waitFor("工商管理學士（商學院）")
        compose.onNodeWithText("內外全科醫學士").assertDoesNotExist()

        // Level, then a search word, narrow it.
        compose.tapListed("篩選課程")
        compose.waitFor("副學位")
        compose.onNodeWithText("副學位").performClick()
        compose.onNodeWithText("套用").performClick()
        // The associate-degree level leaves 2 courses; the word 工程 then leaves 1, dropping the
        // computer science course.
        compose.waitFor("找到 2 個課程")
        compose.onNode(hasText("科目或學校關鍵字") and hasSetTextAction()).performTextInput("工程")
        compose.onNodeWithText("搜尋").performClick()
        compose.waitFor("找到 1 個課程")
        compose.onNodeWithText("電腦科學副學士").assertDoesNotExist()

        // Details: requirements, and the navigator brings the sources into view.
        compose.tapListed("查看完整資料")
        compose.waitFor("一般要求")
        compose.onAllNodes(hasText("中文")).onFirst().assertExists()
        compose.onAllNodes(hasText("資料來源")).onFirst().performClick()
        compose.waitFor("HKU SPACE HD301 課程資料")
        compose.onNodeWithText("HKU SPACE HD301 課程資料").assertIsDisplayed()
        // The label counts the list against its limit of three, so the second add reads 1/3.
        compose.tapListed("加入比較 0/3")
        compose.waitFor("查看比較清單")

        // Back closes the detail first and leaves the catalogue page.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("找到 1 個課程")

        // Replacing the search word brings the second course up for the comparison.
        compose.onNode(hasText("工程") and hasSetTextAction()).performTextReplacement("電腦")
        compose.onNodeWithText("搜尋").performClick()
        compose.waitFor("電腦科學副學士")
        compose.tapListed("查看完整資料")
        compose.tapListed("加入比較 1/3")
        compose.onNodeWithText("查看比較清單").performClick()
        compose.waitFor("其他路徑課程比較")
        compose.onNodeWithText("工程高級文憑").assertExists()
        compose.onNodeWithText("電腦科學副學士").assertExists()
        scenario.close()
    }
}

/** The pathway page's gate and its check of whose data answered. */
@RunWith(RobolectricTestRunner::class)
class PathwaysRulesTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun unlockedSnapshotLeadsToPlanningAndAnotherSnapshotsDataIsRefused() {
        StubServer.start()
        StubAndroidKeyStore.install()
        val api = SignedIn.api
        // Signs in by hand: an inline captcha token, the stub's answer and the code yield a
        // session token. The code and session go into the vault, and the scores are locked. The
        // account is then built from the planning context.
        val account = runBlocking {
            val code = SignedIn.paidCode()
            val captcha = api.get("/api/login-captcha", mapOf("inline" to "1")).body.getString("captcha_token")
            val token = api.post("/api/verify-code", JSONObject()
                .put("code", code).put("captcha_token", captcha).put("captcha_answer", StubServer.captchaAnswer())).token!!
            SignedIn.vault.write(JSONObject().put("code", code).put("session", token))
            SignedIn.lockScores()
            NativeAccount(token, api.get("/api/planning-context", mapOf("admission_cycle" to "2027_28"), token).body, code)
        }
        // Held as Compose state, so assigning a new snapshot recomposes the screen with it.
        var snapshot by mutableStateOf(JSONObject().put("locked", false))
        var planning = false
        compose.setContent {
            AppLanguageProvider(AppLanguage.TraditionalChinese, AppTextCatalog.Empty, onOpenLanguage = {}) {
                NativePathwaysScreen(api, account, snapshot, {}, { planning = true }, {}, { _, _ -> })
            }
        }
        // An unlocked snapshot offers the way back to planning, whose callback sets planning.
        compose.onNodeWithText("返回升學規劃").performClick()
        assertTrue(planning)

        // The server answers for the account's own locked snapshot, not this one.
        snapshot = JSONObject().put("locked", true).put("snapshot_id", "snap-another")
        compose.waitFor("暫時未能載入其他升學路徑")
        // Retrying meets the same mismatch, so the error stays.
        compose.onNodeWithText("再試一次").performClick()
        compose.waitFor("暫時未能載入其他升學路徑")
    }
}
