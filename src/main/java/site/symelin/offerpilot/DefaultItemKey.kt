/*
 * Function object that gives null as the key for any item.
 */
package site.symelin.offerpilot

private object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
