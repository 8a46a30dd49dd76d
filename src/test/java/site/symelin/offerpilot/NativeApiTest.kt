/*
 * Checks NativeApi's input guards without a server. A refused origin, path, token, analysis id or
 * header throws IllegalArgumentException before any connection is made. An accepted request
 * reaches the dead loopback port and fails with IOException instead. NativeResponse.ok is checked
 * from status and body alone.
 */
package site.symelin.offerpilot

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeApiTest {
    // Nothing listens on loopback port 1, so a request that passes every guard ends in an IOException.
    private val api = NativeApi("https://127.0.0.1:1")

    /**
     * Returns true when a guard refused the call and false when the call got as far as connecting.
     * Any reply means something answered the port, which fails the test.
     */
    private fun rejected(call: suspend NativeApi.() -> Unit): Boolean = try {
        runBlocking { api.call() }
        error("port 1 answered")
    } catch (_: IllegalArgumentException) {
        true
    } catch (_: IOException) {
        false
    }

    @Test
    fun originMustBeABareHttpsHost() {
        // An explicit port is allowed. Scheme case changes, any path, query, fragment, user info
        // and an empty port are not.
        NativeApi("https://app.example:8443")
        listOf(
            "http://app.example",
            "HTTPS://app.example",
            "https://app.example/",
            "https://app.example/api",
            "https://app.example?x=1",
            "https://app.example#top",
            "https://user@app.example",
            "https://app.example:",
        ).forEach { origin ->
            assertThrows(origin, IllegalArgumentException::class.java) { NativeApi(origin) }
        }
    }

    @Test
    fun requestsRefuseUnsafePathsTokensAndHeaders() {
        // Sixteen characters from letters, digits, underscore and dash. Lengths 15 and 129 are
        // refused below, as are a trailing semicolon or dot.
        val token = "Ab_-".repeat(4)
        // Passes every guard: dots inside a segment, query values holding a space and &, and a
        // lower-case extra header name.
        assertFalse(
            rejected {
                get("/api/v1.2/..x", mapOf("q" to "a b&c"), token, "ar1-x.y_z", mapOf("x-hk3-order-token" to "o_1"))
            },
        )
        // A path must start with / and may have no empty, dot or dot-dot segment, no trailing
        // slash, no query and no percent escape.
        listOf("api/session", "/api/", "/api//session", "/api/../admin", "/./api", "/api?x=1", "/api/%2e%2e")
            .forEach { path -> assertTrue(path, rejected { getBytes(path) }) }
        listOf("A".repeat(15), "A".repeat(129), "$token;", "$token.")
            .forEach { value -> assertTrue(value, rejected { getBytes("/api", token = value) }) }
        // Analysis ids may not be empty, hold spaces or line breaks, or exceed 256 characters.
        listOf("", "a b", "a\r\nX: y", "a".repeat(257))
            .forEach { value -> assertTrue(value, rejected { getBytes("/api", analysisId = value) }) }
        // Authorization cannot be passed as an extra header, and a header value may not contain a
        // semicolon.
        assertTrue(rejected { get("/api", headers = mapOf("Authorization" to "x")) })
        assertTrue(rejected { get("/api", headers = mapOf("X-HK3-Order-Token" to "a;b")) })
    }

    @Test
    fun responseIsOkOnlyFor2xxWithoutAFalseOkFlag() {
        // A 204 with an empty body counts as ok; an explicit ok false, or any non-2xx status, does
        // not.
        assertTrue(NativeResponse(204, JSONObject()).ok)
        assertFalse(NativeResponse(200, JSONObject().put("ok", false)).ok)
        assertFalse(NativeResponse(302, JSONObject().put("ok", true)).ok)
    }
}
