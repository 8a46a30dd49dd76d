/*
 * Suspending action that just calls the flow's retryRequest and ignores the coroutine scope it is
 * given.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

internal class RetryRequestAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.retryRequest()
    }
}
