/*
 * A reorder row identified by key; its title may be null.
 */
package site.symelin.offerpilot

internal data class ChoiceReorderRow(
    val key: String,
    val title: String?,
)
