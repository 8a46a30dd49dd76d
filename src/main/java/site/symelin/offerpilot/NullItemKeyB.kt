/*
 * Ignores its argument and returns null for every item.
 */
package site.symelin.offerpilot

private fun NullItemKeyB(item: Any?): Nothing? = null
