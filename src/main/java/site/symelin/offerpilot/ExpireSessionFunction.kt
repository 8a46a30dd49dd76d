/*
 * Lets code that takes a plain () -> Unit expire this NativeAuth's session.
 */
package site.symelin.offerpilot

// Function reference to NativeAuth.expireSession.
internal class ExpireSessionFunction(
    private val auth: NativeAuth,
) : () -> Unit {
    override fun invoke() {
        auth.expireSession()
    }
}
