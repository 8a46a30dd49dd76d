/*
 * Adapts a per-item content-type function into one that takes a list index.
 */
package site.symelin.offerpilot

private class IndexedItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
