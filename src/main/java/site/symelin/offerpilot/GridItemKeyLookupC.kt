/*
 * Maps a grid index to the key computed for items[index].
 */
package site.symelin.offerpilot

private class GridItemKeyLookupC<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
