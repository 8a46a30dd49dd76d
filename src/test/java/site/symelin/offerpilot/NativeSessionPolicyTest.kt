/*
 * Checks how checkNativeSession sorts a status, three body flags, a cycle, an analysis id and an
 * error code into Authorized, Expired, NotEntitled or Retry. The helper's defaults form a passing
 * answer, so each case changes only the inputs it tests.
 */
package site.symelin.offerpilot

import org.junit.Assert.assertEquals
import org.junit.Test
import site.symelin.offerpilot.NativeSessionCheck.Authorized
import site.symelin.offerpilot.NativeSessionCheck.Expired
import site.symelin.offerpilot.NativeSessionCheck.NotEntitled
import site.symelin.offerpilot.NativeSessionCheck.Retry

class NativeSessionPolicyTest {
    private fun check(
        status: Int = 200,
        accepted: Boolean? = true,
        authenticated: Boolean? = true,
        entitled: Boolean? = true,
        cycle: String = "2027_28",
        analysisId: String = "ar1-" + "0a".repeat(32),
        error: String = "",
    ) = checkNativeSession(status, accepted, authenticated, entitled, cycle, analysisId, error)

    @Test
    fun statusAndErrorCodesOutrankBodyFlagsAndAnythingUnclearRetries() {
        assertEquals(Authorized, check())
        assertEquals(Expired, check(status = 401))
        assertEquals(Expired, check(status = 403, error = "login_required"))
        // With the same 403, the error code alone decides between expired, not entitled and retry.
        assertEquals(NotEntitled, check(status = 403, error = "access_code_expired"))
        assertEquals(Retry, check(status = 403, error = "forbidden"))
        assertEquals(Retry, check(status = 500))
        // Unaccepted outranks unauthenticated here, while unauthenticated with entitled null
        // expires on the next line.
        assertEquals(Retry, check(accepted = false, authenticated = false))
        assertEquals(Expired, check(authenticated = false, entitled = null))
        assertEquals(NotEntitled, check(entitled = false))
        assertEquals(Retry, check(authenticated = null))
        assertEquals(Retry, check(entitled = null))
        // The cycle must match exactly, and the id's hex digits must be lowercase, or the check
        // retries.
        assertEquals(Retry, check(cycle = "2027-28"))
        assertEquals(Retry, check(analysisId = "ar1-" + "0A".repeat(32)))
    }
}
