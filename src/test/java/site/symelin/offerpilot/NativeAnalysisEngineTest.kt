package site.symelin.offerpilot

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.symelin.offerpilot.stubs.StubServer

/** The analysis through the app's own engine, the stub's release and the JavaScript sandbox stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeAnalysisEngineTest {
    private val api = SignedIn.api
    private val engine by lazy { NativeAnalysisEngine(ApplicationProvider.getApplicationContext(), api) }

    @Before
    fun startStub() = StubServer.start()

    /** A paid code signed in through the API (no screen), with these scores locked. */
    private fun signedIn(scores: Map<String, Int>): Pair<NativeAccount, JSONObject> = runBlocking {
        val captcha = api.get("/api/login-captcha").body.getString("captcha_token")
        val token = api.post("/api/verify-code", JSONObject().put("code", SignedIn.paidCode())
            .put("captcha_token", captcha).put("captcha_answer", StubServer.captchaAnswer())).token!!
        val snapshot = SignedIn.lockScores(scores, token)
        val context = api.get("/api/planning-context", mapOf("analysis_bootstrap" to "1"), token).body
        NativeAccount(token, context, "owner") to snapshot
    }

    private fun failure(block: suspend () -> Unit): String = runBlocking {
        try {
            block()
            "none"
        } catch (error: NativeAnalysisException) {
            error.code
        }
    }

    private val strong = mapOf("chinese" to 6, "english" to 6, "math" to 7, "physics" to 6, "chemistry" to 7, "biology" to 7)
    private val modest = mapOf("chinese" to 4, "english" to 3, "math" to 4, "physics" to 3, "chemistry" to 3, "economics" to 4)

    @Test
    fun scoresDecideTheBands() = runBlocking {
        val (first, firstSnapshot) = signedIn(strong)
        val (second, secondSnapshot) = signedIn(modest)
        val high = engine.calculate(first, firstSnapshot)
        val low = engine.calculate(second, secondSnapshot)
        fun bandA(analysis: JSONObject) = analysis.getJSONObject("bandA").getJSONArray("recommendations").nativeObjects()
            .map { it.getJSONObject("row").getString("code") + " " + it.getString("label") }
        // Medicine weighs chemistry and biology 1.5: 10.5 + 10.5 + 7 + 6 + 6 = 40, between last year's
        // lower quartile (38) and median (40.5), so a reach.
        assertTrue(bandA(high).toString(), "JS4501 衝" in bandA(high))
        assertNotEquals(bandA(high), bandA(low))
        // English at level 3 misses business's level 4: not eligible, so never recommended.
        val business = low.getJSONArray("rows").nativeObjects().first { it.getString("code") == "JS4601" }
        assertEquals("unmet", business.getJSONObject("eligibility").getString("status"))
        assertTrue(bandA(low).none { it.startsWith("JS4601") })
    }

    @Test
    fun releaseRulesRefuse() {
        val (account, snapshot) = signedIn(strong)
        // A script whose bytes are not the ones the release lists.
        val original = StubServer.scripts.getValue("/band-outcomes.js")
        StubServer.scripts["/band-outcomes.js"] = original + "\n// changed".toByteArray()
        try {
            assertEquals("analysis_release_changed", failure { engine.calculate(account, snapshot) })
        } finally {
            StubServer.scripts["/band-outcomes.js"] = original
        }
        assertEquals(7, runBlocking { engine.calculate(account, snapshot) }.getJSONArray("rows").length())
        // A release whose id is not "ar1-" and the hash of the rest of it.
        val context = JSONObject(account.context.toString())
        context.getJSONObject("analysis_release").getJSONObject("files").put("/extra.js", "0".repeat(64))
        assertEquals("analysis_release_changed", failure { engine.calculate(NativeAccount(account.token, context, "owner"), snapshot) })
        // A snapshot locked under another release.
        val other = JSONObject(snapshot.toString()).put("analysis_release_id", "ar1-" + "1".repeat(64))
        assertEquals("analysis_release_changed", failure { engine.calculate(account, other) })
        // A session the server ended.
        runBlocking { api.get("/api/logout", token = account.token) }
        assertEquals("login_required", failure { engine.calculate(account, snapshot) })
    }
}
