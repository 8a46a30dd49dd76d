/*
 * Turns an item-to-content-type function into an index-based one by looking up the item in items.
 */
package site.symelin.offerpilot

class IndexedContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(
        items[index],
    )
}
