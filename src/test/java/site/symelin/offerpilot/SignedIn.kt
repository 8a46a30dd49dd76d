package site.symelin.offerpilot

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import site.symelin.offerpilot.stubs.StubServer

/** Shared steps of the signed-in tests: a bought code, the login screen, and the session's own API calls. */
internal object SignedIn {
    val api = NativeApi("https://app.example")
    val vault get() = NativeSecretFile(ApplicationProvider.getApplicationContext(), "auth", "https://app.example")
    /** The session token the app keeps for the signed-in account. */
    val token: String get() = vault.read()!!.getString("session")

    /** A code of an order bought through the checkout calls and marked paid, as only a test may. */
    fun paidCode(): String = runBlocking {
        val quote = api.post("/api/payments/quote", JSONObject()
            .put("admission_cycle", "2027_28").put("quantity", 1).put("discount_code", "")).body
        val order = api.post("/api/payments/create", CheckoutQuote.read(quote)!!.createRequest("buyer@example.com"))
        StubServer.order(order.body.getString("order_no"))!!.run {
            paid = true
            codes.first()
        }
    }

    /** Logs in with a paid code on the login screen MainActivity shows a guest, and waits for home. */
    fun logIn(compose: ComposeTestRule, code: String = paidCode()) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("以登入碼登入")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("以登入碼登入").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("驗證碼圖片").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("登入碼") and hasSetTextAction()).performTextInput(code)
        compose.onNode(hasText("驗證碼") and hasSetTextAction()).performTextInput(StubServer.captchaAnswer()!!)
        compose.onNodeWithText("登入").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("近期待辦")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Confirms these scores for the signed-in account through the planning call, locking its snapshot. */
    fun lockScores(scores: Map<String, Int> = mapOf(
        "chinese" to 5, "english" to 5, "math" to 6, "physics" to 6, "chemistry" to 5, "biology" to 4,
    ), token: String = this.token): JSONObject = runBlocking {
        val context = api.get("/api/planning-context", mapOf("admission_cycle" to "2027_28"), token).body
        api.post("/api/confirm-scores", JSONObject()
            .put("admission_cycle", "2027_28")
            .put("recommendation_data_version", context.getString("recommendation_data_version"))
            .put("scores", JSONObject(scores))
            .put("preferences", org.json.JSONArray())
            .put("profile", JSONObject().put("channels", org.json.JSONArray(listOf("JUPAS")))),
            token = token, analysisId = context.getString("analysis_release_id")).body
    }
}
