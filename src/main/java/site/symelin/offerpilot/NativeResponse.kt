/*
 * Holds the HTTP status, JSON body and optional token of a native request.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal class NativeResponse(
    val status: Int,
    val body: JSONObject,
    val token: String? = null,
) {
    /**
     * Both conditions must hold, so a status of 200 with {"ok": false} is not ok, while a missing
     * flag counts as true.
     */
    val ok: Boolean get() = status in 200..299 && body.optBoolean("ok", true)
}
