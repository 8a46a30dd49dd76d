/*
 * A school choice with a key, a display label and optional aliases, which default to none.
 */
package site.symelin.offerpilot

internal data class SchoolOption(val key: String, val label: String, val aliases: List<String> = emptyList())
