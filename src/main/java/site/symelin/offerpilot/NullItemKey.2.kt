package site.symelin.offerpilot

/**
 * Always yields null, whatever item is passed, including non-null ones.
 */
private fun NullItemKey(item: Any?): Nothing? = null
