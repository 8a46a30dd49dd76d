/*
 * Suspending action that refreshes the review quote for the quantity fixed at construction and
 * leaves the scope unused.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

internal class RefreshQuoteAction(
    private val flow: NativeCheckoutFlow,
    private val quantity: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.refreshReviewQuote(quantity)
    }
}
