/*
 * Holds one planning category's label and its direction labels keyed by direction.
 */
package site.symelin.offerpilot

internal data class PlanningCategory(
    val label: String,
    val directions: Map<String, String>,
) {
    fun keys(primary: String): Set<String> {
        return setOf(primary) + directions.keys
    }
}
