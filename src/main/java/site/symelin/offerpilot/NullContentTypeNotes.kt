/*
 * Returns null for any item, giving all items the same null content type.
 */
package site.symelin.offerpilot

private object NullContentTypeNotes : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
