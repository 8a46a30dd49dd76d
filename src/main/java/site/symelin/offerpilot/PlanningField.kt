package site.symelin.offerpilot

/** One planning question with its [options] and [estimatedDefault]. */
data class PlanningField(
    val label: String,
    val options: List<Pair<String, String>>,
    val estimatedDefault: String,
)
