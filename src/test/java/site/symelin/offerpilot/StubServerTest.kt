/*
 * Walks a purchase through to sign-in against StubServer. It prices a quote, creates an order,
 * polls the order's status, marks the order paid from the test, and logs in with its access code
 * and a captcha. It then checks the resulting session and stores the session in NativeSecretFile.
 * The stubs started before each test stand in for the backend and for Android's keystore, which
 * the encrypted file needs.
 */
package site.symelin.offerpilot

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @Before
    fun startStubs() {
        StubServer.start()
        StubAndroidKeyStore.install()
    }

    @Test
    fun paidOrderCodeSignsInAndIsKeptEncrypted() = runBlocking {
        val api = NativeApi("https://app.example")
        val product = CheckoutProduct.read(api.get("/api/product-info").body)
        val priced = api.post("/api/payments/quote", JSONObject()
            .put("admission_cycle", "2027_28").put("quantity", 2).put("discount_code", " dse 2027 "))
        assertEquals(product, CheckoutProduct.read(priced.body))
        val quote = CheckoutQuote.read(priced.body)!!
        // The discount code comes back trimmed, upper-cased and without its inner space, and the
        // discount of 3,980 is a tenth of the 39,800 subtotal.
        assertEquals(listOf(39_800, 3_980, "DSE2027"), listOf(quote.subtotalCents, quote.discountCents, quote.discountCode))
        val request = quote.createRequest("buyer@example.com")
        val order = api.post("/api/payments/create", request).body
        // The same request sent again finds the same order.
        assertEquals(order.getString("order_no"), api.post("/api/payments/create", request).body.getString("order_no"))
        // Status is authorised by the order's own status token in a header, not by a session.
        suspend fun status() = api.get(
            "/api/payments/status", mapOf("order_no" to order.getString("order_no")),
            headers = mapOf("X-HK3-Order-Token" to order.getString("status_token")),
        ).body
        assertEquals("pending", status().getString("status"))

        // Only the stub can mark an order paid; after that, status reports paid and lists the
        // access codes.
        StubServer.order(order.getString("order_no"))!!.paid = true
        val paid = status()
        assertEquals("paid", paid.getString("status"))
        val code = paid.getJSONArray("access_codes").getString(0)
        val captcha = api.get("/api/login-captcha", mapOf("inline" to "1")).body.getString("captcha_token")
        val login = api.post("/api/verify-code", JSONObject()
            .put("code", code).put("captcha_token", captcha).put("captcha_answer", StubServer.captchaAnswer()))
        val token = checkNotNull(login.token)
        // The session must be judged Authorized from the HTTP status plus the ok, authenticated,
        // entitled, cycle, release and error fields of a bootstrap planning context.
        val context = api.get("/api/planning-context", mapOf("analysis_bootstrap" to "1"), token)
        val data = context.body
        assertEquals(NativeSessionCheck.Authorized, checkNativeSession(
            context.status, data.opt("ok") as? Boolean, data.opt("authenticated") as? Boolean,
            data.opt("entitled") as? Boolean, data.optString("admission_cycle"),
            data.optString("analysis_release_id"), data.optString("error_code"),
        ))
        // The vault is keyed by the API origin, and reading it back must return the session token
        // just written.
        val vault = NativeSecretFile(ApplicationProvider.getApplicationContext(), "auth", api.origin)
        vault.write(JSONObject().put("code", code).put("session", token))
        assertEquals(token, vault.read()!!.getString("session"))
    }
}
