/*
 * Exercises the signed-in calendar through MainActivity backed by the stub server. It covers month
 * and agenda views, the track filter, personal items and their revisions, the .ics download, email
 * reminder settings, write conflicts, session loss and a failed first load. UI steps are driven
 * through the Compose rule. item() and settings() re-read the server's copy, so each assertion
 * checks what was stored rather than what is on screen. signIn has to run first in every test
 * because it assigns the scenario that close() ends.
 */
package site.symelin.offerpilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

/** The signed-in calendar and its email reminders, from MainActivity with the stub server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class CalendarWorkspaceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Fixed for the test instance, in Hong Kong time, so the month titles and date fields agree
     * with it.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Hong_Kong"))

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @After
    fun close() = scenario.close()

    private fun signIn() {
        val code = SignedIn.paidCode()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Leaves the app on the signed-in home, which every test starts from.
        SignedIn.logIn(compose, code)
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Counterpart of waitFor, used to see a filtered-out or error text disappear.
     */
    private fun waitGone(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The month is not zero-padded, so March gives "… 年 3 月".
     */
    private fun monthTitle(month: YearMonth) = "${month.year} 年 ${month.monthValue} 月"

    private fun openCalendar() {
        compose.onNodeWithText("查看行事曆").performClick()
        // The current month's title showing means the first calendar read has finished.
        waitFor(monthTitle(YearMonth.from(today)))
    }

    /**
     * hasText matches an editable field's label or its current value, so later calls find fields
     * by the text they hold.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Fails if nothing matching is found while scrolling, so each call also acts as an assertion.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** The account's item with this title, as the server holds it. */
    private fun item(title: String): JSONObject? = runBlocking {
        // Reads the items of the 2027_28 cycle straight from the server with the test's token.
        val items = SignedIn.api.get("/api/student/calendar", mapOf("admission_cycle" to "2027_28"), SignedIn.token).body.getJSONArray("items")
        // Null when no item has exactly this title.
        nativeObjects(items).firstOrNull { it.getString("title") == title }
    }

    @Test
    fun calendarFromHomeShowsMonthAndAgendaAndTrackFilterNarrowsIt() {
        signIn()
        openCalendar()
        // The reference date of the other track, 60 days on, shows in its month.
        val later = YearMonth.from(today.plusDays(60))
        // One click per month between today's month and the later one; if today plus 60 days falls
        // two months later, that is two clicks.
        repeat(ChronoUnit.MONTHS.between(YearMonth.from(today), later).toInt()) {
            compose.onNodeWithContentDescription("下一個月").performClick()
        }
        waitFor(monthTitle(later))
        waitFor("自資院校申請截止")
        compose.onNodeWithText("篩選日程").performClick()
        compose.onNodeWithText("JUPAS").performClick()
        compose.onNodeWithText("完成").performClick()
        waitFor("篩選：JUPAS")
        // Filtering to JUPAS hides the other track's deadline.
        waitGone("自資院校申請截止")
        compose.onNodeWithText("返回本月").performClick()
        waitFor(monthTitle(YearMonth.from(today)))
        // The agenda lists what comes from today on, nearest first.
        compose.onNodeWithText("議程檢視").performClick()
        waitFor("準備個人陳述")
        // Scrolling in agenda order reaches the later items; failing to reach either fails the
        // test.
        scrollTo("JUPAS 報名截止")
        scrollTo("文憑試放榜")
    }

    @Test
    fun taskRowOpensItsDetailAndPersonalItemWithNoteIsAddedAndSaved() {
        signIn()
        waitFor("準備個人陳述")
        // Tapping the home task row is expected to open the calendar straight on that item's
        // detail.
        compose.onNodeWithText("準備個人陳述").performClick()
        // The home's task opens in the calendar on its own detail.
        waitFor("個人備註")
        field("準備個人陳述").assertExists()
        compose.onNodeWithText("關閉").performClick()
        compose.onNodeWithText("新增個人事項").performClick()
        field("事項名稱").performTextInput("參觀開放日")
        // ISO-8601 dates from LocalDate.toString match the field's YYYY-MM-DD format.
        field("日期（YYYY-MM-DD）").performTextInput(today.plusDays(3).toString())
        field("個人備註").performTextInput("帶成績表")
        // The click action picks the submit button over other nodes showing the same text.
        compose.onNode(hasText("新增個人事項") and hasClickAction()).performClick()
        waitFor("已新增個人事項。")
        assertEquals("帶成績表", item("參觀開放日")!!.getString("notes"))
        // A new item starts at revision 1, and each successful save raises it by one.
        assertEquals(1, item("參觀開放日")!!.getInt("revision"))
        compose.onNodeWithText("議程檢視").performClick()
        scrollTo("參觀開放日")
        compose.onNodeWithText("參觀開放日").performClick()
        // The notes field is found by its current content and then replaced.
        field("帶成績表").performTextReplacement("帶成績表及作品集")
        compose.onNodeWithText("儲存安排").performClick()
        waitFor("已儲存安排。")
        assertEquals("帶成績表及作品集", item("參觀開放日")!!.getString("notes"))
        assertEquals(2, item("參觀開放日")!!.getInt("revision"))
    }

    @Test
    fun downloadWritesCalendarFileWithTheItems() {
        signIn()
        openCalendar()
        val target = Uri.parse("content://site.symelin.offerpilot.test/offerpilot-calendar.ics")
        val written = ByteArrayOutputStream()
        // The shadow resolver routes writes to this URI into the buffer, so the file's text can be
        // read back.
        shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver).registerOutputStream(target, written)
        compose.onNodeWithContentDescription("更多選項").performClick()
        compose.onNodeWithText("下載日曆檔").performClick()
        // The document picker is the system's: its answer is handed back as it would return.
        lateinit var activity: Activity
        // The activity is captured on each poll until the document picker has been started for a
        // result.
        compose.waitUntil(20_000) {
            scenario.onActivity { activity = it }
            shadowOf(activity).peekNextStartedActivityForResult() != null
        }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        // Hands back RESULT_OK with the target URI, as the picker would.
        scenario.onActivity { shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(target)) }
        waitFor("已儲存日曆檔。日程更新後可重新下載。")
        val file = written.toString(Charsets.UTF_8)
        assertTrue(file.startsWith("BEGIN:VCALENDAR\r\n"))
        assertTrue(file.endsWith("END:VCALENDAR\r\n"))
        // Each item's title appears as a SUMMARY line ending in CRLF.
        listOf("JUPAS 報名截止", "文憑試放榜", "準備個人陳述").forEach { assertTrue(it, "SUMMARY:$it\r\n" in file) }
    }

    @Test
    fun emailRemindersAreTurnedOnInTheAppLanguageAndFollowALanguageChange() {
        signIn()
        openCalendar()
        compose.onNodeWithContentDescription("更多選項").performClick()
        compose.onNodeWithText("電郵提醒").performClick()
        // The switch is enabled once the dialog has loaded.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("以電郵接收提醒") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("以電郵接收提醒").performClick()
        // Re-reads the server's settings on each call, so the waits below see fresh values.
        fun settings() = runBlocking {
            SignedIn.api.get("/api/student/calendar/reminders", mapOf("admission_cycle" to "2027_28"), SignedIn.token).body
        }
        compose.waitUntil(20_000) { settings().optBoolean("enabled") }
        // Turned on under the app's default language, the server records "zh-Hant".
        assertEquals("zh-Hant", settings().getString("language"))
        compose.onNodeWithText("關閉").performClick()
        // Back from the calendar to home, so the account tab can be opened.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("個人").performClick()
        compose.onNodeWithText("語言").performClick()
        compose.onNodeWithText("English").performClick()
        compose.waitUntil(20_000) { settings().getString("language") == "en" }
        // A language change rewrites only the language; reminders stay on.
        assertTrue(settings().getBoolean("enabled"))
    }

    @Test
    fun saveWithStaleRevisionShowsConflictAndOpensTheLatest() {
        signIn()
        waitFor("準備個人陳述")
        compose.onNodeWithText("準備個人陳述").performClick()
        waitFor("個人備註")
        // Meanwhile the same item is saved elsewhere, raising its revision.
        val stored = item("準備個人陳述")!!
        runBlocking {
            // Saving with revision 1 from outside raises the stored revision to 2.
            SignedIn.api.post("/api/student/calendar/items/save", JSONObject()
                .put("admission_cycle", "2027_28").put("id", stored.getString("id")).put("revision", 1)
                .put("title", "準備個人陳述").put("date", stored.getString("custom_date")).put("time", "20:00")
                .put("notes", "在另一部裝置寫的"), token = SignedIn.token)
        }
        field("個人備註").performTextInput("我的修改")
        // The dialog still sends revision 1, so the server refuses it as stale.
        compose.onNodeWithText("儲存安排").performClick()
        waitFor("這個事項已在其他地方更新，你的修改未儲存。")
        // Reopening loads the other device's note and revision 2, so this save can succeed.
        compose.onNodeWithText("開啟最新版本").performClick()
        field("在另一部裝置寫的").performTextReplacement("兩邊合併")
        compose.onNodeWithText("儲存安排").performClick()
        waitFor("已儲存安排。")
        assertEquals("兩邊合併", item("準備個人陳述")!!.getString("notes"))
        // Two successful saves on top of the first revision give 3.
        assertEquals(3, item("準備個人陳述")!!.getInt("revision"))
    }

    @Test
    fun unauthorisedWriteEndsTheSession() {
        signIn()
        openCalendar()
        // Ends the token on the server; the UI learns of it only at the next request.
        runBlocking { SignedIn.api.get("/api/logout", token = SignedIn.token) }
        compose.onNodeWithText("新增個人事項").performClick()
        field("事項名稱").performTextInput("參觀開放日")
        // The write meets a 401, which sends the app back to login as expired.
        compose.onNode(hasText("新增個人事項") and hasClickAction()).performClick()
        waitFor("登入已失效，請重新登入。")
    }

    @Test
    fun failedFirstReadShowsRetryWhichLoadsTheCalendar() {
        signIn()
        // With the server down, the first calendar read fails.
        StubServer.stop()
        compose.onNodeWithText("查看行事曆").performClick()
        waitFor("未能載入升學日曆。")
        StubServer.start()
        // Retrying after a restart loads the current month, and the error text goes away.
        compose.onNodeWithText("重新載入").performClick()
        waitFor(monthTitle(YearMonth.from(today)))
        waitGone("未能載入升學日曆。")
    }
}
