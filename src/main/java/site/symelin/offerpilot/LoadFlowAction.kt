/*
 * Suspending action that only awaits the flow's load and leaves the coroutine scope argument
 * unused.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope

internal class LoadFlowAction(
    private val flow: NativeCheckoutFlow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.load()
    }
}
