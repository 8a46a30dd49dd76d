/*
 * Holds a nullable JSON row plus optional badge, reasons, references and related objects; every
 * field but row defaults to empty or null.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class ResultCourse(
    val row: JSONObject?,
    val badge: String = "",
    val reasons: List<String> = emptyList(),
    val references: List<JSONObject> = emptyList(),
    val benchmark: JSONObject? = null,
    val bandBCandidate: JSONObject? = null,
)
