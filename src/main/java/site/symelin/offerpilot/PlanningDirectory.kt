/*
 * Loads planning categories and schools from a bundled JSON asset and reports how far a set of
 * selected keys covers them. The key set and label map are built once, at construction. Both
 * coverage queries judge each category by the same completeness rule.
 */
package site.symelin.offerpilot

import android.content.Context
import org.json.JSONObject

internal data class PlanningDirectory(
    val categories: Map<String, PlanningCategory>,
    val schools: List<PlanningSchool>,
) {
    val directionKeys: Set<String> = categories.flatMap { (primary, category) ->
        category.keys(primary)
    }.toSet()
    /**
     * toMap keeps the last pair for a repeated key, so a key repeated across categories takes its
     * later label.
     */
    val directionLabels: Map<String, String> = categories.flatMap { (primary, category) ->
        listOf(primary to category.label) + category.directions.toList()
    }.toMap()

    fun coversAllDirections(selected: Set<String>): Boolean {
        return categories.all { (primary, category) -> complete(primary, category, selected) }
    }

    /**
     * With directions a and b, selecting {a} yields a's label, while selecting {a, b} yields only
     * the category label.
     */
    fun completedDirections(selected: Set<String>): List<String> {
        return categories.flatMap { (primary, category) ->
            if (complete(primary, category, selected)) {
                listOf(category.label)
            } else {
                category.directions.filterKeys(selected::contains).values.toList()
            }
        }
    }

    // A category counts as complete when its primary key is selected,
    // or when it has directions and every one of them is selected.
    private fun complete(
        primary: String,
        category: PlanningCategory,
        selected: Set<String>,
    ): Boolean {
        // The isNotEmpty check stops a category without directions from counting as complete,
        // since containsAll on an empty set is true.
        return primary in selected ||
            category.directions.isNotEmpty() && selected.containsAll(category.directions.keys)
    }

    companion object {
        fun read(context: Context): PlanningDirectory {
            // use closes the reader even if reading or parsing throws.
            val json = context.assets.open("planning-preferences.json").bufferedReader().use {
                JSONObject(it.readText())
            }
            return PlanningDirectory(
                categories = planningCategories(json),
                schools = json.optJSONArray("institutions").objects().map { school ->
                    PlanningSchool(
                        name = school.getString("name"),
                        aliases = school.optJSONArray("aliases").strings(),
                        country = school.getString("country"),
                        channels = school.optJSONArray("channels").strings().toSet(),
                    )
                },
            )
        }
    }
}
