/*
 * Gives a grid index its key by applying key to items[index].
 */
package site.symelin.offerpilot

internal class NativePathwaysGridKeyLambda70Inner(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
