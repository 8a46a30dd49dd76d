/*
 * Suspending action that calls the flow's submit and ignores the coroutine scope argument.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

internal class SubmitAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.submit()
    }
}
