/*
 * Pairs a JSON row with a precomputed searchable string, compared by value.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class PremiumCandidate(
    val row: JSONObject,
    val searchable: String,
)
