/*
 * Forwards each requested history string unchanged to the checkout flow's viewHistory.
 */
package site.symelin.offerpilot

internal class ViewHistoryHandler(
    private val flow: NativeCheckoutFlow
) : (String) -> Unit {
    override fun invoke(requestedHistory: String) {
        flow.viewHistory(requestedHistory)
    }
}
