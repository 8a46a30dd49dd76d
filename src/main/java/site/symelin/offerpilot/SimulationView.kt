/*
 * Bundles a lock object, an exam object and the simulation results.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class SimulationView(val lock: JSONObject, val exam: JSONObject, val results: List<SimulationResult>)
