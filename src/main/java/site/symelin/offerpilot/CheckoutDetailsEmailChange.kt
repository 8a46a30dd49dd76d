/*
 * Forwards each edited email string unchanged to the shared checkout flow's changeEmail.
 */
package site.symelin.offerpilot

internal class CheckoutDetailsEmailChange(
    private val flow: NativeCheckoutFlow
) : (String) -> Unit {
    override fun invoke(updatedEmail: String) {
        flow.changeEmail(updatedEmail)
    }
}
