/*
 * Adapts a per-item key function into one that takes list indexes.
 */
package site.symelin.offerpilot

private class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
