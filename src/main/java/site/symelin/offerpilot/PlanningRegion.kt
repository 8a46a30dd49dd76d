package site.symelin.offerpilot

/** An admission [channel] shown under [label]. */
data class PlanningRegion(val channel: String, val label: String)
