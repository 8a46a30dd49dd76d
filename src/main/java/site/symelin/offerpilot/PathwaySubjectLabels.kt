/*
 * Maps subject keys to display labels read from the bundled planning preferences asset.
 */
package site.symelin.offerpilot

import android.content.Context
import org.json.JSONObject

fun Context.pathwaySubjectLabels(): Map<String, String> {
    val root = assets.open("planning-preferences.json").bufferedReader().use { JSONObject(it.readText()) }
    return buildMap {
        put("", "所有學科")
        planningCategories(root).forEach { (key, category) ->
            put(key, "${category.label}（全部）")
            // A direction key that is already present overwrites the earlier label.
            putAll(category.directions)
        }
    }
}
