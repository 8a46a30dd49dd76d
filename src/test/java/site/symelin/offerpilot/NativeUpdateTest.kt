/*
 * Tests MainActivity's in-app update against the stub's release feed. The stub offers a version,
 * the app downloads and verifies the APK, and it writes the bytes into an install session that
 * StubInstallSession records. Setup gives the installed package the stub's signing key and resets
 * the recorded bytes. It also clears the update preferences, so no deferral carries over. poll
 * moves two clocks to trigger the next feed check, and state reads NativeUpdateController through
 * the activity's ViewModelProvider.
 */
package site.symelin.offerpilot

import android.app.Application
import android.content.pm.Signature
import android.os.Looper
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowSystemClock
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubInstallSession
import site.symelin.offerpilot.stubs.StubPackageArchive
import site.symelin.offerpilot.stubs.StubServer

/** The in-app update from MainActivity, against the stub's feed and the APK it builds and signs. */
@Config(qualifiers = "w411dp-h891dp", shadows = [StubPackageArchive::class, StubInstallSession::class])
@RunWith(RobolectricTestRunner::class)
class NativeUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val packages get() = shadowOf(app.packageManager)
    /**
     * Read on the activity's thread; null when no release is being handled, as the not-newer case
     * waits for.
     */
    private val state: AndroidUpdateState?
        get() {
            var value: AndroidUpdateState? = null
            scenario.onActivity { value = ViewModelProvider(it)[NativeUpdateController::class.java].state }
            return value
        }

    @Before
    fun start() {
        StubServer.start()
        StubAndroidKeyStore.install()
        // The installed app is signed with the key the stub signs its APKs with.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(StubServer.signer.encoded)))
        }
        // The recorded bytes outlive a test, and stale bytes would satisfy the size wait.
        StubInstallSession.written.reset()
        // Robolectric keeps these between tests of one sandbox.
        app.getSharedPreferences("offerpilot_updates", 0).edit().clear().commit()
    }

    @After
    fun close() {
        scenario.close()
        // Withdrawn so the next test's launch finds no release unless it offers one.
        StubServer.withdrawUpdate()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The next poll of the feed: 30 s of the foreground loop, after the 5 min since the last check. */
    private fun poll() {
        // The system clock covers the 5 minute gap since the last check, and the Compose main
        // clock covers the loop's 30 s delay.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        compose.mainClock.advanceTimeBy(30_000)
    }

    /** The APK's bytes were written into an install session, which was committed (Robolectric then sends its result). */
    private fun assertInstalledTheApk() {
        // First waits until the byte count reaches the APK's size and compares the bytes. It then
        // idles the main looper until a broadcast whose action contains .INSTALL_RESULT. has been
        // sent.
        compose.waitUntil(20_000) { StubInstallSession.written.size() >= StubServer.updateApk.size }
        assertArrayEquals(StubServer.updateApk, StubInstallSession.written.toByteArray())
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).broadcastIntents.any { ".INSTALL_RESULT." in it.action.orEmpty() }
        }
    }

    @Test
    fun optionalUpdateIsInstalledAfterItsWaitOrDeferredUntilTheNextDay() {
        packages.setCanRequestPackageInstalls(true)
        StubServer.offerUpdate(10)
        launch()
        waitFor("更新已下載，可以安裝。")
        compose.onNodeWithText("版本 0.10.0").assertExists()
        compose.onNodeWithText("稍後").performClick()
        compose.onNodeWithText("版本 0.10.0").assertDoesNotExist()
        // Deferred for one day. The app reads the wall clock, which Robolectric's clock does not drive in app
        // classes, so the test ends the day in the stored deferral.
        val deferral = app.getSharedPreferences("offerpilot_updates", 0)
        assertEquals(10, deferral.getInt("deferred_version", 0))
        // The stored end should lie 86,400,000 ms (one day) past now, within a 60,000 ms
        // tolerance.
        assertEquals(86_400_000.0, (deferral.getLong("deferred_until", 0) - System.currentTimeMillis()).toDouble(), 60_000.0)
        // An end equal to now lifts the deferral, so the next poll offers the release again.
        deferral.edit().putLong("deferred_until", System.currentTimeMillis()).commit()
        poll()
        waitFor("更新已下載，可以安裝。")
        // No bytes are written 3.5 s after the offer; one more second, 4.5 s in all, starts the
        // install. The wait therefore lies between the two.
        compose.mainClock.advanceTimeBy(3_500)
        compose.waitForIdle()
        assertEquals(0, StubInstallSession.written.size())
        compose.mainClock.advanceTimeBy(1_000)
        assertInstalledTheApk()
    }

    @Test
    fun forcedUpdateShowsAGateThatBackDoesNotCloseAndAsksForTheInstallPermission() {
        packages.setCanRequestPackageInstalls(false)
        StubServer.offerUpdate(10, forceUpdate = true)
        launch()
        waitFor("請更新 App 後繼續使用")
        // A required update tries to install at once; without the permission it asks for it.
        waitFor("開啟設定")
        // Back does not dismiss a required update's gate.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("請更新 App 後繼續使用").assertExists()
        compose.onNodeWithText("開啟設定").performClick()
        scenario.onActivity {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(it).nextStartedActivityForResult.intent.action)
        }
        // Asking for the permission writes nothing into an install session.
        assertEquals(0, StubInstallSession.written.size())
    }

    @Test
    fun apkOfOtherSizeOrDigestIsRejectedAndAReleaseNotNewerIsNotOffered() {
        packages.setCanRequestPackageInstalls(true)
        StubServer.offerUpdate(10).put("sha256", "0".repeat(64))
        launch()
        waitFor("下載的更新檔未能通過驗證，因此沒有安裝。")
        val resized = StubServer.offerUpdate(10)
        // One byte over the real size; the wait also checks apkSize, so the failure seen is this
        // second offer's and not the first.
        val wrongSize = resized.getInt("apk_size") + 1L
        resized.put("apk_size", wrongSize)
        compose.onNodeWithText("重新檢查").performClick()
        compose.waitUntil(20_000) { state?.release?.apkSize == wrongSize && state?.stage == AndroidUpdateStage.Failed }
        compose.onNodeWithText("下載的更新檔未能通過驗證，因此沒有安裝。").assertExists()
        assertEquals(0, StubInstallSession.written.size())
        // A release is judged against the installed app's own version code, here already 10.
        packages.getInternalMutablePackageInfo(app.packageName).longVersionCode = 10
        StubServer.offerUpdate(10)
        compose.onNodeWithText("重新檢查").performClick()
        compose.waitUntil(20_000) { state == null }
        compose.onNodeWithText("版本 0.10.0").assertDoesNotExist()
    }

    @Test
    fun updateWaitsWhileCheckoutIsOpen() {
        packages.setCanRequestPackageInstalls(true)
        launch()
        waitFor("查看方案及購買登入碼")
        compose.onNodeWithText("查看方案及購買登入碼").performClick()
        StubServer.offerUpdate(10)
        poll()
        // The release is ready, yet 10 s pass without an install or a banner while checkout is
        // open.
        compose.waitUntil(20_000) { state?.stage == AndroidUpdateStage.Ready }
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitForIdle()
        assertEquals(0, StubInstallSession.written.size())
        compose.onNodeWithText("版本 0.10.0").assertDoesNotExist()
        // Leaving checkout shows the banner, and 4 s later the install runs.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("版本 0.10.0")
        compose.mainClock.advanceTimeBy(4_000)
        assertInstalledTheApk()
    }
}
