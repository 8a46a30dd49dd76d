/*
 * Suspending action that calls the flow's refreshReviewQuote with no arguments and leaves the
 * passed scope unused.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

internal class DefaultRefreshQuoteAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.refreshReviewQuote()
    }
}
