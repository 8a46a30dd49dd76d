package site.symelin.offerpilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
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

/** The report: built in the engine from the locked snapshot, previewed, viewed full screen and saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class NativeReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun waitFor(text: String, millis: Long = 20_000) = compose.waitUntil(millis) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in, optionally locks scores, and opens the report from the account page. */
    private fun openReport(lock: Boolean): String {
        val code = SignedIn.paidCode()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
        if (lock) {
            SignedIn.lockScores()
            // Back in the foreground, the workspace reads the lock again.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("搜尋八大課程")
        }
        compose.onNodeWithContentDescription("個人").performClick()
        compose.onNodeWithText("查看我的報告").performScrollTo().performClick()
        return code
    }

    /** Answers the create-document picker with a content URI whose bytes the test keeps. */
    private fun save(): ByteArrayOutputStream {
        val target = Uri.parse("content://documents/report.pdf")
        val written = ByteArrayOutputStream()
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerOutputStream(target, written)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        }
        return written
    }

    @Test
    fun reportIsBuiltPreviewedViewedAndSaved() {
        openReport(lock = true)
        waitFor("預覽升學規劃", 90_000)
        compose.onNodeWithText("一般最佳五科 27 分").assertExists()
        waitFor("報告第 1 頁")
        compose.onNodeWithText("第 1／2 頁").assertExists()
        compose.onNodeWithText("預覽升學規劃").performClick()
        waitFor("PDF 預覽")
        compose.onNodeWithContentDescription("放大").performClick()
        // The viewer's own page buttons, not the previews' behind it.
        compose.onAllNodes(hasContentDescription("下一頁")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("報告第 2 頁")
        compose.onNodeWithContentDescription("關閉").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("下載升學規劃 PDF").performClick()
        val written = save()
        waitFor("已儲存升學規劃報告。")
        assertEquals("%PDF-", String(written.toByteArray().copyOf(5)))
    }

    @Test
    fun anUnlockedSnapshotLeadsToPlanningAndAnEndedLockStopsTheSave() {
        val code = openReport(lock = false)
        waitFor("尚未有升學報告")
        compose.onNodeWithText("返回升學規劃").performClick()
        waitFor("DSE 升學規劃")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Locked while the report page is open, it builds the report.
        SignedIn.lockScores()
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("下載升學規劃 PDF", 90_000)
        // The lock this report was built from ends before the save.
        StubServer.resetScoreLock(code)
        compose.onNodeWithText("下載升學規劃 PDF").performClick()
        val written = save()
        waitFor("升學分析已更新，請重新開啟報告後再儲存。")
        assertEquals(0, written.size())
    }

    /** The actions the page offers to look further each way: an edge reached offers none that way. */
    private fun panActions() = compose.onNodeWithContentDescription("報告第 1 頁", useUnmergedTree = true).fetchSemanticsNode()
        .config.getOrElse(SemanticsActions.CustomActions) { emptyList() }.map { it.label }

    @Test
    fun aDragMovesThePageByItsLengthAndThePanStaysInsideThePage() {
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { document -> document.addPage(PDPage(PDRectangle.A4)); document.save(out) }
        }.toByteArray()
        ActivityScenario.launch(ComponentActivity::class.java).use { viewer ->
            viewer.onActivity { it.setContent { NativePdfViewer(NativeAnalysisReport(pdf, "report.pdf"), onClose = {}) } }
            waitFor("報告第 1 頁")
            assertEquals(emptyList<String>(), panActions())
            repeat(3) { compose.onNodeWithContentDescription("放大").performClick() }
            // A short drag moves the zoomed page by that much: every side still has more to show.
            compose.onNodeWithContentDescription("報告第 1 頁").performTouchInput { swipe(center, center - Offset(60f, 60f), 200) }
            assertEquals(listOf("查看左方", "查看右方", "查看上方", "查看下方"), panActions())
            // A long one stops at the page's right and bottom edges.
            compose.onNodeWithContentDescription("報告第 1 頁").performTouchInput { swipe(center, center - Offset(5000f, 5000f), 200) }
            assertEquals(listOf("查看左方", "查看上方"), panActions())
        }
    }
}
