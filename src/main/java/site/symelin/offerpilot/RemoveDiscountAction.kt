package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the quote with the discount code removed and other arguments at defaults.
 */
internal class RemoveDiscountAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.refreshReviewQuote(removeDiscount = true)
    }
}
