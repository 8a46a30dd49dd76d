package site.symelin.offerpilot

// Default per-item lambda for lazy items; always yields null.
object NullItemKey : (Any?) -> Void? {
    /**
     * The Void? return type allows only null, whatever index is passed.
     */
    override fun invoke(index: Any?): Void? {
        return null
    }
}

/**
 * Always yields null, whatever item is passed, including non-null ones.
 */
private fun NullItemKey(item: Any?): Nothing? = null
