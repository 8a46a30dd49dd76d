/*
 * Pairs a key with note text; as a data class, equality compares both fields.
 */
package site.symelin.offerpilot

internal data class FavoriteNote(val key: String, val text: String)
