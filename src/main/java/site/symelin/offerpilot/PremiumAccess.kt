/*
 * Wraps NativeApi calls to one endpoint path, adding the account's cycle, token and a non-empty
 * analysis id to every request. Both get and post route responses through checked, which fires the
 * expired or denied callbacks and throws PremiumFailure unless the status is 2xx and the body's ok
 * flag is true.
 */
package site.symelin.offerpilot

import org.json.JSONObject

/** Authorized calls to a premium endpoint, scoped to the account's admission cycle. */
internal class PremiumAccess(
    internal val api: NativeApi,
    private val account: NativeAccount,
    private val path: String,
    private val expired: () -> Unit,
    private val denied: (String) -> Unit,
) {
    /**
     * These getters read the account on each access, so every request uses its current values.
     */
    val cycle: String get() = account.cycle
    val analysisId: String get() = account.analysisId
    val token: String get() = account.token

    suspend fun get(query: Map<String, String> = emptyMap(), suffix: String = ""): JSONObject =
        checked(
            api.get(
                path + suffix,
                query + ("admission_cycle" to cycle),
                token = account.token,
                analysisId = analysisId.takeIf { it.isNotEmpty() },
            ),
        )

    suspend fun post(action: String, fields: JSONObject = JSONObject()): JSONObject {
        // This mutates the caller's object and overwrites any existing admission_cycle or action
        // keys.
        fields.put("admission_cycle", cycle).put("action", action)
        if (path.endsWith("/simulation")) fields.put("analysis_release_id", analysisId)
        return checked(api.post(path, fields, token = account.token, analysisId = analysisId.takeIf { it.isNotEmpty() }))
    }

    fun requireEngineSession(error: NativeAnalysisException) {
        if (error.code == "login_required") expired()
    }

    internal fun checked(response: NativeResponse): JSONObject {
        val body = response.body
        val message = body.pText("message", "error").ifEmpty { "暫未能完成操作，請稍後重試。" }
        // The callbacks run before the throw below, so a 401 calls expired and still throws.
        if (response.status == 401 || body.pText("code", "error_code") == "workspace_session_required") expired()
        if (response.status == 403) denied(message)
        if (response.status !in 200..299 || !body.optBoolean("ok")) throw PremiumFailure(response.status, message)
        return body
    }
}
