/*
 * Drives calendar reminders end to end against the stub server. Each test signs in through
 * SignedIn and turns reminders on from the calendar menu with enableReminders. It then reads the
 * outcome from Robolectric's shadows of AlarmManager and NotificationManager. Alarm times are
 * compared as epoch milliseconds built by at() in Hong Kong time. Broadcasts are followed by
 * idling the main looper so receivers finish before assertions. The scenario field is replaced
 * whenever a test relaunches MainActivity from an intent, and the @After hook closes whichever one
 * is current.
 */
package site.symelin.offerpilot

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** App reminders: the dialog, the alarm, the receiver, the notification and its route, with Robolectric's shadows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class CalendarRemindersTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Assigned by signIn; close() reads it, so every test has to sign in first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val hongKong = ZoneId.of("Asia/Hong_Kong")
    /**
     * Taken once per test instance, so every date in a test is counted from the same day.
     */
    private val today = LocalDate.now(hongKong)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private val alarms get() = app.getSystemService(AlarmManager::class.java)!!

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
        // With the permission granted, posting depends only on the notifications-enabled switch
        // that the first test toggles.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun close() = scenario.close()

    private fun signIn() {
        val code = SignedIn.paidCode()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        SignedIn.logIn(compose, code)
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * For example, at(today.plusDays(1), 20) is tomorrow at 20:00 Hong Kong time, in the same
     * millisecond form as the shadow's triggerAtTime.
     */
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(hongKong).toInstant().toEpochMilli()

    /**
     * Null when no alarm is scheduled; peeking leaves the alarm in the shadow's queue.
     */
    private fun nextAlarm() = shadowOf(alarms).peekNextScheduledAlarm()?.triggerAtTime

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // The receiver runs on the main looper, so idling it lets the broadcast's work happen
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** From the calendar's menu, once the calendar shows the title; waits until the reminders have synced. */
    private fun enableReminders(shown: String) {
        compose.onNodeWithText("查看行事曆").performClick()
        compose.onNodeWithText("議程檢視").performClick()
        waitFor(shown)
        compose.onNodeWithContentDescription("更多選項").performClick()
        compose.onNodeWithText("App 提醒").performClick()
        // The switch is enabled only once the dialog has loaded, so clicking earlier could be
        // lost.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("在本裝置接收提醒") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("在本裝置接收提醒").performClick()
        // Text containing the Hong Kong time marker is taken as the sign that syncing has
        // finished.
        waitFor("（香港時間）", substring = true)
    }

    @Test
    fun remindersEnabledInTheDialogPostFromTheAlarmAndTheNotificationOpensItsItem() {
        signIn()
        // An untimed item's same-day reminder comes at 09:00 Hong Kong time, so one dated today is not yet due
        // before then; timed an hour ahead (23:59 from 23:00), its reminder is due now at any hour of the day.
        val time = LocalTime.now(hongKong).let { if (it.hour >= 23) LocalTime.of(23, 59) else it.plusHours(1).truncatedTo(ChronoUnit.MINUTES) }
        // The item is created straight through the API so its id is known; the notification's tag
        // is built from that id.
        val id = runBlocking {
            SignedIn.api.post("/api/student/calendar/items", JSONObject().put("admission_cycle", "2027_28")
                .put("title", "今日交表").put("date", today.toString()).put("time", time.toString()).put("notes", ""), token = SignedIn.token)
        }.body.getJSONObject("item").getString("id")
        // Android's notifications are off for the app when the reminders are turned on.
        shadowOf(notifications).setNotificationsEnabled(false)
        enableReminders("今日交表")
        waitFor("Android 通知已關閉。請允許通知以接收 App 提醒。")
        assertTrue(notifications.activeNotifications.isEmpty())
        // No alarm is armed while Android's notifications are off.
        assertNull(nextAlarm())
        // Allowed again in Android's settings, the alarm's broadcast posts what came due.
        shadowOf(notifications).setNotificationsEnabled(true)
        // An explicit broadcast with the alarm's action stands in for the alarm firing.
        broadcast(Intent(app, NativeReminderReceiver::class.java).setAction("site.symelin.offerpilot.CALENDAR_REMINDER_ALARM"))
        compose.waitUntil(20_000) {
            // The receiver's work is posted to the main looper, so each poll idles it before
            // checking.
            shadowOf(Looper.getMainLooper()).idle()
            notifications.activeNotifications.any { it.tag == "calendar-reminder:$id" }
        }
        // The next is the personal statement's, a day ahead of its evening.
        assertEquals(at(today.plusDays(1), 20), nextAlarm())
        val posted = notifications.activeNotifications.first { it.tag == "calendar-reminder:$id" }
        val tap = shadowOf(posted.notification.contentIntent).savedIntent
        scenario.close()
        // The notification's saved intent relaunches MainActivity, and the old scenario is closed
        // first so only one activity is running.
        scenario = ActivityScenario.launch(tap)
        waitFor("個人備註")
        // The item's detail is open when its title field holds the item's title.
        compose.onNode(hasSetTextAction() and hasText("今日交表")).assertExists()
        // After a restart the receiver arms the alarm again.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm()!!.operation!!)
        assertNull(nextAlarm())
        // The boot broadcast is limited to this package so it reaches only the app's receiver.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            nextAlarm() == at(today.plusDays(1), 20)
        }
    }

    @Test
    fun changingAnItemsReminderDaysMovesTheAlarm() {
        signIn()
        enableReminders("準備個人陳述")
        compose.onNodeWithText("關閉").performClick()
        // With the default reminders, the first alarm is the one-day-ahead reminder at 20:00
        // tomorrow.
        compose.waitUntil(20_000) { nextAlarm() == at(today.plusDays(1), 20) }
        compose.onNodeWithText("準備個人陳述").performClick()
        waitFor("提前 1 日及當日提醒（預設）。")
        compose.onNodeWithText("調整此事項提醒").performClick()
        // This turns the one-day-ahead option off and leaves only the same-day reminder.
        compose.onNodeWithText("提前 1 日").performClick()
        compose.onNodeWithText("儲存").performClick()
        // Only the same-day reminder is left, in the morning of its day.
        compose.waitUntil(20_000) { nextAlarm() == at(today.plusDays(2), 9) }
        waitFor("當日提醒。")
    }

    @Test
    fun routeOfAnotherAccountOpensNothing() {
        signIn()
        enableReminders("準備個人陳述")
        val foreign = Intent(app, MainActivity::class.java)
            .setAction("site.symelin.offerpilot.OPEN_CALENDAR_REMINDER")
            .setData(Uri.parse("offerpilot://calendar-reminder/${"a".repeat(32)}/2027_28/${"b".repeat(32)}"))
        scenario.close()
        scenario = ActivityScenario.launch(foreign)
        waitFor("近期待辦")
        // The wait is expected to time out; success would mean the foreign route opened an item.
        val opened = runCatching {
            compose.waitUntil(3_000) { compose.onAllNodes(hasText("個人備註")).fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(opened.isFailure)
        // The calendar entry on home shows the app stayed on the workspace.
        compose.onNodeWithText("查看行事曆").assertExists()
    }
}
