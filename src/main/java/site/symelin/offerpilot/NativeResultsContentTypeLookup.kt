/*
 * Maps a list position to the content type of the item at that position.
 */
package site.symelin.offerpilot

private class NativeResultsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
