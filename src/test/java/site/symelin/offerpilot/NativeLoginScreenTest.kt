/*
 * Tests NativeAuth and NativeLoginScreen in a bare Compose host instead of MainActivity. start
 * composes the launch screen while auth restores, then the login screen while no account is held.
 * Server state is built through the same NativeApi: paidCode buys a code through the checkout
 * calls and marks it paid in the stub, and signIn gets a session token without the UI. vault opens
 * the sealed file auth keeps for this origin. Tests seed it before start, and after login, expiry
 * or forget they check what it holds.
 */
package site.symelin.offerpilot

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

// Native graphics, so BitmapFactory really reads the captcha PNG as the device does. The device is
// in Traditional Chinese too: a dialog's window takes the device's configuration, not the provider's.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rHK")
@RunWith(RobolectricTestRunner::class)
class NativeLoginScreenTest {
    /**
     * This rule hosts the content itself, so start can call setContent directly.
     */
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = NativeApi("https://app.example")
    /**
     * A getter, so each use builds a new NativeSecretFile over the same context, name and origin.
     */
    private val vault get() = NativeSecretFile(context, "auth", api.origin)
    /**
     * Assigned inside start's composition, so it can only be used after start.
     */
    private lateinit var auth: NativeAuth
    /**
     * This is Compose state: turning it on recomposes start's content. That lets the first test
     * prepare a code while no login screen is shown yet.
     */
    private var loginShown by mutableStateOf(true)

    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    /** MainActivity's branches without the workspace and checkout: launch screen while restoring, then login. */
    private fun start() = compose.setContent {
        val scope = rememberCoroutineScope()
        // remember keeps one NativeAuth across recompositions, and its scope belongs to the
        // composition, so its work ends with the content.
        auth = remember { NativeAuth(context, api, scope) {} }
        // Keyed on auth, so restore runs once when the content first composes.
        LaunchedEffect(auth) { auth.restore() }
        AppLanguageProvider(AppLanguage.TraditionalChinese, AppTextCatalog.Empty, onOpenLanguage = {}) {
            OfferPilotTheme {
                // There is no else branch: once an account is held, or while loginShown is false,
                // nothing is shown.
                when {
                    auth.restoring -> BrandLaunchScreen()
                    loginShown && auth.account == null -> NativeLoginScreen(auth, onBack = {}, onBuyCode = {})
                }
            }
        }
    }

    private fun text(id: Int) = AppLanguage.TraditionalChinese.context(context).getString(id)

    private fun await(id: Int) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a set-text action tells a field apart from plain text that carries the same
     * string.
     */
    private fun field(id: Int) = compose.onNode(hasSetTextAction() and hasText(text(id)))

    private fun logIn(answer: () -> String?) {
        // waitUntil alone does not run work posted to the main looper, such as the captcha's launch.
        compose.waitForIdle()
        // Waits for the captcha image, so answer() runs only after the captcha it answers has been
        // fetched.
        compose.waitUntil(15_000) { auth.captchaImage != null }
        // !! fails the test if answer gives null.
        field(R.string.native_auth_captcha).performTextInput(answer()!!)
        compose.onNodeWithText(text(R.string.native_auth_login)).performScrollTo().performClick()
    }

    /** A code of an order bought through the checkout calls and marked paid, as only a test may. */
    private fun paidCode(): String = runBlocking {
        val quote = api.post("/api/payments/quote", JSONObject()
            .put("admission_cycle", "2027_28").put("quantity", 1).put("discount_code", "")).body
        // !! fails the test if the quote cannot be read.
        val order = api.post("/api/payments/create", CheckoutQuote.read(quote)!!.createRequest("buyer@example.com"))
        // The order is looked up in the stub by its number and marked paid. Its first code is
        // returned as run's last expression.
        StubServer.order(order.body.getString("order_no"))!!.run {
            paid = true
            codes.first()
        }
    }

    private fun signIn(code: String): String = runBlocking {
        val captcha = api.get("/api/login-captcha", mapOf("inline" to "1")).body.getString("captcha_token")
        api.post("/api/verify-code", JSONObject()
            .put("code", code).put("captcha_token", captcha).put("captcha_answer", StubServer.captchaAnswer())).token!!
    }

    @Test
    fun logsInWithABoughtCodeAndTheCaptchaAndKeepsTheCodeSealed() {
        val code = paidCode()
        // Hidden so restore can finish before the login screen first appears.
        loginShown = false
        start()
        compose.waitUntil(15_000) { !auth.restoring }
        // What "use this code" in checkout does before login shows.
        compose.runOnIdle {
            auth.prepareCode(code)
            loginShown = true
        }
        logIn { StubServer.captchaAnswer() }
        compose.waitUntil(15_000) { auth.account != null }
        assertEquals(code, vault.read()!!.getString("code"))
        // single fails unless exactly one file in noBackupFilesDir has this prefix.
        val sealed = context.noBackupFilesDir.listFiles()!!.single { it.name.startsWith("offerpilot-auth-") }
        // ISO_8859_1 maps each byte to one char, so a code stored as plain bytes would appear here
        // as a substring.
        assertFalse(String(sealed.readBytes(), Charsets.ISO_8859_1).contains(code))
    }

    @Test
    fun aWrongCaptchaAndAnUnknownCodeShowTheirMessages() {
        start()
        compose.waitUntil(15_000) { !auth.restoring }
        field(R.string.native_auth_code).performTextInput("ABCD-EFGH-JKLM")
        logIn { "WRONG" }
        await(R.string.native_auth_captcha_invalid)
        // The used captcha is gone; the next attempt needs the fresh one.
        logIn { StubServer.captchaAnswer() }
        await(R.string.native_auth_code_invalid)
        // Neither failure signs in or writes to the vault.
        assertNull(auth.account)
        assertNull(vault.read())
    }

    @Test
    fun restoresTheSessionThenA401ExpiresItKeepingTheCodeWhichForgetRemoves() {
        val code = paidCode()
        val token = signIn(code)
        // Seeds the vault the way a prior login would leave it, before start restores from it.
        vault.write(JSONObject().put("code", code).put("session", token))
        start()
        compose.waitUntil(15_000) { auth.account != null }
        assertEquals(token, auth.account!!.token)

        // The server ends the session; the workspace's next call gets 401 and expires it.
        runBlocking { api.get("/api/logout", token = token) }
        // Confirms the server already refuses the token before the app is told.
        assertEquals(401, runBlocking { api.get("/api/student/calendar", token = token) }.status)
        compose.runOnIdle { ExpireSessionFunction(auth)() }
        await(R.string.native_auth_expired)
        // The session is removed from the vault after the expired message appears, so the vault is
        // polled.
        compose.waitUntil(15_000) { vault.read()?.has("session") == false }
        assertEquals(code, vault.read()!!.getString("code"))
        assertEquals(code, auth.codeInput)

        compose.onNodeWithText(text(R.string.native_auth_forget)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.native_auth_forget_title)).assertExists()
        compose.onNodeWithText(text(R.string.native_auth_forget_confirm)).performClick()
        // Forget is done once restore is idle and no code is saved.
        compose.waitUntil(15_000) { !auth.restoring && !auth.hasSavedCode }
        assertNull(vault.read())
        assertEquals("", auth.codeInput)
    }

    @Test
    fun aSavedSessionTheServerEndedExpiresAtRestoreButKeepsTheCode() {
        val code = paidCode()
        val token = signIn(code)
        // The session ends before it is stored, so restore itself meets the refusal.
        runBlocking { api.get("/api/logout", token = token) }
        vault.write(JSONObject().put("code", code).put("session", token))
        start()
        await(R.string.native_auth_expired)
        assertNull(auth.account)
        compose.waitUntil(15_000) { vault.read()?.has("session") == false }
        assertEquals(code, vault.read()!!.getString("code"))
    }
}
