package site.symelin.offerpilot

/**
 * Always null, so items passed through this share no content type.
 */
private fun NullContentType(item: Any?): Nothing? = null
