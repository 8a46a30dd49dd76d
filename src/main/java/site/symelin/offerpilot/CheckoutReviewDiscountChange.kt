/*
 * Hands each edited discount code string directly to the checkout flow's changeDiscount.
 */
package site.symelin.offerpilot

internal class CheckoutReviewDiscountChange(
    private val flow: NativeCheckoutFlow
) : (String) -> Unit {
    override fun invoke(updatedDiscountCode: String) {
        flow.changeDiscount(updatedDiscountCode)
    }
}
