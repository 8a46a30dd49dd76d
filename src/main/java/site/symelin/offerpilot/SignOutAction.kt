/*
 * Adapts NativeAuth's sign-out into a plain no-argument function value.
 */
package site.symelin.offerpilot

internal class SignOutAction(private val auth: NativeAuth) : () -> Unit {
    override fun invoke() = auth.signOut()
}
