/*
 * Passes each selected quantity, as an Int, straight to the checkout flow's changeQuantity.
 */
package site.symelin.offerpilot

internal class CheckoutDetailsQuantityChange(
    private val flow: NativeCheckoutFlow
) : (Int) -> Unit {
    override fun invoke(selectedQuantity: Int) {
        flow.changeQuantity(selectedQuantity)
    }
}
