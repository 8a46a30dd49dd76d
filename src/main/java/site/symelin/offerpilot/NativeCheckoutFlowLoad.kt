package site.symelin.offerpilot

/** Reads the persisted checkout snapshot from the flow's store. */
internal class NativeCheckoutFlowLoad(private val flow: NativeCheckoutFlow) {
    /**
     * Each call reads the store again; nothing is cached here.
     */
    suspend operator fun invoke() = CheckoutSnapshot.read(flow.store.read())
}
