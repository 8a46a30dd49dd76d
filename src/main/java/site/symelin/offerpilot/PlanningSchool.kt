package site.symelin.offerpilot

/** A planned school with its [aliases], [country] and the admission [channels] it belongs to. */
data class PlanningSchool(
    val name: String,
    val aliases: List<String>,
    val country: String,
    val channels: Set<String>,
)
