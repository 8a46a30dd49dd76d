/*
 * Turns a server session response into a NativeSessionCheck, with explicit HTTP statuses and error
 * codes taking priority over body flags. Authorized needs a 2xx accepted response, authenticated
 * and entitled both true, and well-formed cycle and analysis identifiers, while anything unclear
 * becomes Retry.
 */
package site.symelin.offerpilot

private val AdmissionCycle = Regex("[0-9]{4}_[0-9]{2}")

private val AnalysisIdentity = Regex("ar1-[a-f0-9]{64}")

val NativeCookieToken = Regex("[A-Za-z0-9_-]{16,128}")

fun checkNativeSession(
    status: Int,
    accepted: Boolean?,
    authenticated: Boolean?,
    entitled: Boolean?,
    cycle: String,
    analysisId: String,
    error: String
): NativeSessionCheck {
    if (status == 401) return NativeSessionCheck.Expired
    if (status == 403 && error == "login_required") return NativeSessionCheck.Expired
    if (status == 403 && error in setOf(
            "annual_entitlement_unavailable",
            "access_code_expired",
            "login_code_unavailable"
        )
    ) return NativeSessionCheck.NotEntitled
    // Other non-2xx statuses, such as 500 or a 403 with an unlisted error, and any response not
    // accepted, fall back to Retry.
    if (status !in 200..299 || accepted != true) return NativeSessionCheck.Retry
    if (authenticated == false) return NativeSessionCheck.Expired
    if (authenticated == true && entitled == false) return NativeSessionCheck.NotEntitled
    // A null authenticated or entitled flag ends here as Retry; for example, cycle "1234_56" with
    // analysisId "ar1-" plus 64 lowercase hex characters passes.
    return if (authenticated == true &&
        entitled == true &&
        cycle.matches(AdmissionCycle) &&
        analysisId.matches(AnalysisIdentity)
    ) {
        NativeSessionCheck.Authorized
    } else {
        NativeSessionCheck.Retry
    }
}
