/*
 * Holds one JSON row together with a channel string and a list of source JSON objects.
 */
package site.symelin.offerpilot

import org.json.JSONObject

/**
 * As a data class, equals, hashCode and copy use all three constructor values.
 */
data class NativePathwayCourse(val row: JSONObject, val channel: String, val sources: List<JSONObject>)
