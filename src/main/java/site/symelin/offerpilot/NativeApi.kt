/*
 * Sends HTTPS requests to one fixed origin and returns either parsed JSON or raw bytes. get and
 * post pass through request, which checks the path, token and header inputs, builds the URL with
 * an encoded query, sets language and cache headers, and reads the body up to a size cap into
 * NativeBytes; json then turns that into a NativeResponse. getBytes returns the NativeBytes
 * unchanged. The language lambda is called on every request, so a changed language applies from
 * the next call.
 */
package site.symelin.offerpilot

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class NativeApi(
    val origin: String,
    internal val language: () -> AppLanguage = { AppLanguage.TraditionalChinese },
) {
    init {
        val uri = URI(origin).parseServerAuthority()
        require(
            uri.scheme == "https" &&
                uri.host != null &&
                uri.rawAuthority == (if (uri.port == -1) uri.host else "${uri.host}:${uri.port}") &&
                uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null,
        )
    }

    suspend fun get(
        path: String,
        query: Map<String, String> = emptyMap(),
        token: String? = null,
        analysisId: String? = null,
        headers: Map<String, String> = emptyMap(),
    ) = json(request(path, query, token, analysisId, headers, payload = null))

    suspend fun post(
        path: String,
        payload: JSONObject,
        query: Map<String, String> = emptyMap(),
        token: String? = null,
        analysisId: String? = null,
        headers: Map<String, String> = emptyMap(),
    ) = json(request(path, query, token, analysisId, headers, payload))

    suspend fun getBytes(
        path: String,
        query: Map<String, String> = emptyMap(),
        token: String? = null,
        analysisId: String? = null,
    ) = request(path, query, token, analysisId, emptyMap(), payload = null)

    private suspend fun request(
        path: String,
        query: Map<String, String>,
        token: String?,
        analysisId: String?,
        headers: Map<String, String>,
        payload: JSONObject?,
    ): NativeBytes = withContext(Dispatchers.IO) {
        // The regex allows dots, so dot segments are refused separately: "/api/v1.2" passes,
        // "/api/../x" fails with IllegalArgumentException.
        require(Path.matches(path) && path.split('/').none { it == "." || it == ".." })
        require(token == null || CookieToken.matches(token))
        require(analysisId == null || HeaderValue.matches(analysisId))
        // Keys and values are form-encoded as UTF-8, so spaces become "+", and pairs follow the
        // map's iteration order; an empty map adds no "?".
        val suffix = if (query.isEmpty()) "" else query.entries.joinToString("&", prefix = "?") {
            "${encode(it.key)}=${encode(it.value)}"
        }
        val connection = URI("$origin$path$suffix").toURL().openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx status and its body reach the caller as
                // they are.
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15_000
                readTimeout = 45_000
                requestMethod = if (payload == null) "GET" else "POST"
                val selectedLanguage = language()
                setRequestProperty("Accept-Language", selectedLanguage.httpLanguage)
                setRequestProperty("X-OfferPilot-Language", selectedLanguage.tag)
                setRequestProperty("Cache-Control", "no-store")
                // Only the order-token header name is allowed, in any case; any other name, or a
                // value outside HeaderValue, throws before the request is sent.
                headers.forEach { (name, value) ->
                    require(
                        name.equals("X-HK3-Order-Token", ignoreCase = true) &&
                            HeaderValue.matches(value),
                    )
                    setRequestProperty(name, value)
                }
                token?.let { setRequestProperty("Cookie", "hk3_access=$it") }
                analysisId?.let { setRequestProperty("X-Analysis-Release-Id", it) }
                // For POST, Origin and a fixed length equal to the UTF-8 byte count are set before
                // the body is written.
                if (payload != null) {
                    val body = payload.toString().toByteArray(Charsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Origin", origin)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setFixedLengthStreamingMode(body.size)
                    outputStream.use { it.write(body) }
                }
            }
            val status = connection.responseCode
            // Non-2xx statuses read errorStream; when the stream is null the body is an empty
            // array.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { input ->
                    ByteArrayOutputStream().use { output ->
                        val buffer = ByteArray(32_768)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            // The check runs before each write, so the total never exceeds
                            // MaximumResponseBytes: with 10 bytes of room left, a 32 KiB read
                            // throws.
                            if (read > MaximumResponseBytes - output.size()) {
                                throw IOException("OfferPilot response is too large")
                            }
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                }
                ?: ByteArray(0)
            // A successful code verification hands out the access token as a cookie.
            val issuedToken = if (path == "/api/verify-code" && status in 200..299) {
                // Only the part before ';' counts, and the first hk3_access value that matches
                // CookieToken wins; if none matches, the token is null.
                connection.headerFields.entries
                    .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                    .flatMap { it.value }
                    .firstNotNullOfOrNull { cookie ->
                        cookie.substringBefore(';').trim().takeIf { it.startsWith("hk3_access=") }
                            ?.substringAfter('=')
                            ?.takeIf(CookieToken::matches)
                    }
            } else null
            NativeBytes(status, body, connection.getHeaderField("X-OfferPilot-Dataset-SHA256"), connection.contentType, issuedToken)
        } finally {
            // Runs after success and failure alike, so the connection is released on every exit
            // path.
            connection.disconnect()
        }
    }

    // An empty body becomes an empty object; unparseable JSON throws only for 2xx statuses, and
    // error statuses instead carry an empty object so the caller still sees the status.
    private fun json(response: NativeBytes) = NativeResponse(
        response.status,
        try {
            if (response.bytes.isEmpty()) JSONObject()
            else JSONObject(String(response.bytes, Charsets.UTF_8))
        } catch (error: JSONException) {
            if (response.status in 200..299) throw IOException("OfferPilot response is not a JSON object")
            JSONObject()
        },
        response.token,
    )

    private companion object {
        const val MaximumResponseBytes = 64 * 1024 * 1024
        val Path = Regex("/[a-zA-Z0-9_.-]+(?:/[a-zA-Z0-9_.-]+)*")
        // Between 1 and 256 characters, dots allowed.
        val HeaderValue = Regex("[0-9A-Za-z._-]{1,256}")
        // Between 16 and 128 characters, with no dots.
        val CookieToken = Regex("[0-9A-Za-z_-]{16,128}")
        fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    }
}
