/*
 * Holds an immutable snapshot of a user's admission-planning choices and turns it into JSON.
 * Derived properties merge local channels with the selected external regions through the
 * `externalRegions` and `promotedCountries` lookups. `updateRegion` returns an altered copy.
 * `persistable` and `restore` round-trip the draft, and `restore` drops values that are not in the
 * known key sets. The two payload methods build request bodies from the derived sets.
 */
package site.symelin.offerpilot

import org.json.JSONArray
import org.json.JSONObject

internal data class PlanningDraft(
    val step: PlanningStep = PlanningStep.Scores,
    val scores: Map<String, Int> = emptyMap(),
    val electiveKeys: Set<String> = emptySet(),
    val directions: Set<String> = emptySet(),
    val schools: Set<String> = emptySet(),
    val localChannels: Set<String> = setOf("JUPAS"),
    val regions: Set<String> = emptySet(),
    val locations: Set<String> = emptySet(),
    val countries: Set<String> = emptySet(),
    val fields: Map<String, String> = emptyMap(),
) {
    /**
     * Local channels plus the channel mapped for each selected region. A region with no entry in
     * `externalRegions`, or no channel there, adds nothing because `mapNotNull` drops it.
     */
    val activeChannels: Set<String>
        get() = localChannels + regions.mapNotNull { externalRegions[it]?.channel }

    // Hong Kong (when any local channel is configured) plus each selected
    // external region.
    val pathwayRegions: Set<String>
        get() = (if (localChannels.isNotEmpty()) setOf("hong_kong") else emptySet()) + regions

    // Explicitly picked countries plus the country each promoted region maps to.
    val overseasCountries: Set<String>
        get() = countries + regions.mapNotNull { promotedCountries[it] }

    /**
     * Enabling "mainland" or "other_overseas" selects every key of the matching lookup, which
     * replaces any narrower pick. Disabling either one clears its set. Other regions leave
     * locations and countries unchanged.
     */
    fun updateRegion(region: String, enabled: Boolean): PlanningDraft {
        val nextRegions = if (enabled) regions + region else regions - region
        return copy(
            regions = nextRegions,
            locations = if (region == "mainland") if (enabled) mainlandLocations.keys else emptySet() else locations,
            countries = if (region == "other_overseas") if (enabled) otherCountries.keys else emptySet() else countries,
        )
    }

    /**
     * A JUPAS school is kept only while "JUPAS" is a local channel. Any other school is kept when
     * its channel is active. `LinkedHashSet` preserves the draft's iteration order.
     */
    fun allowedSchools(): Set<String> = schools.filterTo(LinkedHashSet()) { schoolId ->
        if (jupasSchools.contains(schoolId)) localChannels.contains("JUPAS") else activeChannels.contains(schoolChannel(schoolId))
    }

    fun calendarPreferencesPayload(cycle: String): JSONObject = JSONObject()
        .put("admission_cycle", cycle)
        .put("channels", JSONArray(activeChannels))
        .put("regions", JSONArray(pathwayRegions))
        .put("countries", JSONArray(overseasCountries))

    /**
     * These keys are the ones `restore` reads back, so renaming one on either side loses that
     * value on reload.
     */
    fun persistable(): JSONObject = JSONObject().apply {
        put("step", step.name)
        put("scores", JSONObject(scores))
        put("electives", JSONArray(electiveKeys))
        put("directions", JSONArray(directions))
        put("schools", JSONArray(schools))
        put("local", JSONArray(localChannels))
        put("regions", JSONArray(regions))
        put("locations", JSONArray(locations))
        put("countries", JSONArray(countries))
        put("fields", JSONObject(fields))
    }

    fun confirmationPayload(
        cycle: String,
        version: String,
        directory: PlanningDirectory,
        estimated: Boolean,
        applicable: Set<String>,
    ): JSONObject {
        val profile = JSONObject()
        profile.put("hk_permanent_resident", fields["hk_permanent_resident"].orEmpty())
        profile.put("pathway_regions", JSONArray(pathwayRegions))
        profile.put("channels", JSONArray(activeChannels))
        profile.put("preferred_locations", JSONArray(locations))
        profile.put("overseas_countries", JSONArray(overseasCountries))
        // A direction with no label in the directory is left out of `career_interests`, but it is
        // still sent as a `program:` preference below.
        profile.put("career_interests", JSONArray(directions.mapNotNull { directory.directionLabels[it] }))
        // Only the "2027_28" cycle sends the `planningFields` entries; any other cycle sends none.
        val backendFields = if (cycle == "2027_28") {
            planningFields.keys
        } else {
            emptySet<String>()
        }
        // When `estimated` is true, a field outside `applicable` is sent as "unknown" even if it
        // was saved. A missing value also becomes "unknown".
        backendFields.forEach { field ->
            profile.put(field, if (!estimated || field in applicable) fields[field] ?: "unknown" else "unknown")
        }
        // Preferences list the allowed schools first, as "school:id", then each direction as
        // "program:id".
        return JSONObject()
            .put("admission_cycle", cycle)
            .put("recommendation_data_version", version)
            .put("scores", JSONObject(scores))
            .put("preferences", JSONArray(allowedSchools().map { "school:$it" } + directions.map { "program:$it" }))
            .put("profile", profile)
    }

    companion object {
        fun restore(value: JSONObject): PlanningDraft {
            val saved = value.optJSONObject("scores") ?: JSONObject()
            val savedFields = value.optJSONObject("fields") ?: JSONObject()
            // An unrecognised step name falls back to `Scores`. `optInt` gives 0 for a missing or
            // non-numeric score, so the 1..7 check drops it; for example, a saved 9 is discarded.
            // Every planning field plus `hk_permanent_resident` always gets an entry.
            return PlanningDraft(
                step = enumValues<PlanningStep>().firstOrNull { it.name == string(value, "step") } ?: PlanningStep.Scores,
                scores = scoreLabels.keys.mapNotNull { key -> saved.optInt(key).takeIf { it in 1..7 }?.let { key to it } }.toMap(),
                electiveKeys = strings(value.optJSONArray("electives")).filterTo(LinkedHashSet()) { it in scoreLabels },
                directions = strings(value.optJSONArray("directions")).toSet(),
                schools = strings(value.optJSONArray("schools")).toSet(),
                localChannels = strings(value.optJSONArray("local")).filterTo(LinkedHashSet()) { it in hongKongChannels },
                regions = strings(value.optJSONArray("regions")).filterTo(LinkedHashSet()) { it in externalRegions },
                locations = strings(value.optJSONArray("locations")).filterTo(LinkedHashSet()) { it in mainlandLocations },
                countries = strings(value.optJSONArray("countries")).filterTo(LinkedHashSet()) { it in otherCountries },
                fields = (planningFields.keys + "hk_permanent_resident").associateWith { field -> string(savedFields, field) },
            )
        }
    }
}
