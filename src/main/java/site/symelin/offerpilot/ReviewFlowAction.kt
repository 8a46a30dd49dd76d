/*
 * Suspending action that calls the flow's review and leaves the passed scope unused.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

internal class ReviewFlowAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.review()
    }
}
