/*
 * A function object that returns null for every item.
 */
package site.symelin.offerpilot

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

private fun NullContentType(item: Any?): Nothing? = null
