/*
 * Runs NativeCheckoutScreen against the stub server and stub key store. The email and discount
 * form leads to quotes, a confirmed order, a payment link and finally the paid login codes.
 * generation keys the screen, so bumping it builds the screen and its flow anew while stored data
 * and stub orders persist. That is how resuming a saved order is checked. Waits poll the semantics
 * tree because the flow's network calls finish asynchronously.
 */
package site.symelin.offerpilot

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class NativeCheckoutScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Compose state read inside setContent, so an increment recomposes and replaces the keyed
     * screen.
     */
    private var generation by mutableIntStateOf(0)
    /**
     * The code passed to onCodeReady, checked later against the paid order's codes.
     */
    private var ready: String? = null

    @Before
    fun startStubs() {
        StubServer.start()
        // Both stubs are ready before setContent, so the screen's first load already uses them.
        StubAndroidKeyStore.install()
    }

    /** As MainActivity shows it; a new generation makes the screen (and its flow) again. */
    private fun showCheckout() = compose.setContent {
        AppLanguageProvider(AppLanguage.TraditionalChinese, AppTextCatalog.Empty, onOpenLanguage = {}) {
            OfferPilotTheme {
                key(generation) {
                    NativeCheckoutScreen(NativeApi("https://app.example"), onBack = {}, onCodeReady = { ready = it })
                }
            }
        }
    }

    /**
     * Polls for up to 15 seconds until some node shows exactly this text.
     */
    private fun await(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Scrolls first, because the target may sit below the visible part of the form.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun buysCodesUpToPendingPaymentResumesTheOrderAndHandsOnAPaidCode() {
        showCheckout()
        await("查看報價")
        field("接收登入碼的電郵").performTextInput("Buyer@Example.com")
        click("查看報價")
        await("應付總額 ¥199")

        field("折扣碼（如有）").performTextInput("NOPE1")
        click("查看報價")
        await("此折扣碼不可使用，請核對或移除折扣碼。")
        field("折扣碼（如有）").performTextReplacement("group3")
        click("查看報價")
        // group3 needs a larger quantity. The offered fix raises it to 3, and 3 × 199 = 597, which
        // at 80% gives 477.60.
        await("購買數量未達折扣碼的最低要求。")
        click("改為購買 3 個")
        await("應付總額 ¥477.60")

        // Counting stub orders before and after proves that confirming creates exactly one.
        val before = StubServer.orders().size
        click("確認並付款")
        await("前往手機付款")
        val order = StubServer.orders().last()
        assertEquals(before + 1, StubServer.orders().size)
        compose.onNodeWithText("訂單 ${order.number}").assertExists()
        click("前往手機付款")
        // Opening the payment link starts an activity whose data must be the provider's https URL.
        compose.waitUntil(15_000) { shadowOf(context as Application).peekNextStartedActivity() != null }
        assertTrue(shadowOf(context as Application).nextStartedActivity.dataString!!.startsWith("https://api.xunhupay.com/"))

        // Made again, the screen resumes the saved order instead of starting another.
        generation++
        await("前往手機付款")
        compose.onNodeWithText("訂單 ${order.number}").assertExists()
        assertEquals(before + 1, StubServer.orders().size)

        // Marking the stub order paid lets the recheck return its login codes. The first code's
        // button hands it to onCodeReady, and the code stays on screen.
        order.paid = true
        click("重新核對訂單")
        await("使用此登入碼")
        compose.onAllNodesWithText("使用此登入碼")[0].performScrollTo().performClick()
        assertTrue(ready in order.codes)
        compose.onNodeWithText(ready!!).assertExists()
    }

    @Test
    fun removingTheDiscountQuotesAgainWithoutIt() {
        showCheckout()
        await("查看報價")
        field("接收登入碼的電郵").performTextInput("buyer@example.com")
        click("查看報價")
        await("應付總額 ¥199")
        field("折扣碼（如有）").performTextInput("dse 2027")
        click("查看報價")
        // dse 2027 is accepted: 199 × 0.9 = 179.10.
        await("應付總額 ¥179.10")
        click("移除折扣碼")
        await("應付總額 ¥199")
        // After removal, no text contains the code in its normalized form, so the new quote no
        // longer carries it.
        assertTrue(compose.onAllNodesWithText("DSE2027", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun anInvalidEmailStaysOnTheForm() {
        showCheckout()
        await("查看報價")
        field("接收登入碼的電郵").performTextInput("not-an-address")
        click("查看報價")
        // The form stays in place, and no confirm button appears for an invalid address.
        await("請輸入有效電郵，用於接收付款後的登入碼。")
        compose.onNodeWithText("確認並付款").assertDoesNotExist()
    }

    @Test
    fun anUnreadableOrderStoreOffersOnlyAReload() {
        // A store the flow cannot read must not let a second purchase start.
        NativeSecretFile(context, "checkout", "https://app.example").write(JSONObject().put("version", 2))
        showCheckout()
        await("暫時未能存取受保護的訂單資料。請重新載入，以免重複建立訂單。")
        compose.onNodeWithText("重新載入").assertExists()
        compose.onNodeWithText("查看報價").assertDoesNotExist()
    }
}
