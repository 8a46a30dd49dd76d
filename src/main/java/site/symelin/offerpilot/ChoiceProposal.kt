/*
 * An ordered list of choice keys, with its revision and any band warnings.
 */
package site.symelin.offerpilot

internal data class ChoiceProposal(
    val keys: List<String>,
    val revision: Long,
    val warnings: List<ChoiceBandWarning> = emptyList(),
    val initialSeed: Boolean = false,
)
