/*
 * Does the same for keys: an index maps to key applied to items[index].
 */
package site.symelin.offerpilot

class IndexedKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(
        items[index],
    )
}
