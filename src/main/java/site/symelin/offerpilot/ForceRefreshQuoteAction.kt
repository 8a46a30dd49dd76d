package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the quote with force set and other arguments at defaults.
 */
internal class ForceRefreshQuoteAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.refreshReviewQuote(removeDiscount = true)
    }
}
