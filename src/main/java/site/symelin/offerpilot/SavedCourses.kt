/*
 * Parses a saved-courses JSON object into favorites with notes, comparison keys, unavailable keys
 * and a pathway catalogue.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class SavedCourses(
    val favorites: List<FavoriteNote>,
    val comparison: List<String>,
    val unavailable: Set<String>,
    val pathwayCatalogue: List<WorkspaceCourse>,
) {
    companion object {
        fun parse(value: JSONObject): SavedCourses? {
            // Missing or non-array favorites or comparison_keys make the whole parse return null.
            val favoriteItems = value.optJSONArray("favorites") ?: return null
            val comparisonItems = value.optJSONArray("comparison_keys") ?: return null
            // Duplicate unavailable keys collapse into a set, and catalogue entries that
            // catalogueCourse maps to null are skipped.
            return SavedCourses(
                favorites = workspaceObjects(favoriteItems).mapNotNull { item ->
                    val key = workspaceText(item, "course_key")
                    // Favorites whose course_key text is empty are dropped, and a missing note
                    // becomes an empty string.
                    if (key.isEmpty()) null else FavoriteNote(key, item.optString("note", ""))
                },
                comparison = workspaceStrings(comparisonItems),
                unavailable = workspaceStrings(
                    value.optJSONArray("unavailable_course_keys")
                ).toSet(),
                pathwayCatalogue = workspaceObjects(
                    value.optJSONArray("pathway_catalogue")
                ).mapNotNull(::catalogueCourse),
            )
        }
    }
}
