/*
 * Resolves an index's content type by passing items[index] to contentType.
 */
package site.symelin.offerpilot

internal class NativePathwaysGridContentTypeLambda70B(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
