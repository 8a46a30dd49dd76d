/*
 * Stores calendar reminder state as one JSON document through a NativeSecretFile built from the
 * "calendar-reminders" label and the origin, and separately parses server JSON into single
 * reminder records. read checks owner, cycle, scope and item ids against their patterns and
 * offsets against the allowed set, and turns JSON, date-time and number failures into IOException.
 * write emits the same keys that read expects, so the two must change together.
 * reminderRecordFromJson does not throw: it returns null when the id or revision is unusable.
 */
package site.symelin.offerpilot

import android.content.Context
import java.io.IOException
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class NativeReminderStorage(context: Context, origin: String) {
    private val file = NativeSecretFile(context, "calendar-reminders", origin)

    fun read(): NativeReminderSnapshot? {
        // A null from the file means nothing is stored, and read then returns null rather than an
        // empty snapshot.
        val data = file.read() ?: return null
        return try {
            val owner = data.getString("owner")
            val cycle = data.getString("cycle")
            val scope = data.getString("scope")
            // Any id that fails its pattern aborts the whole read, so a partial snapshot is never
            // returned.
            if (
                !nativeReminderOwnerId.matches(owner) ||
                !nativeReminderCycleId.matches(cycle) ||
                !nativeReminderScopeId.matches(scope)
            ) {
                throw IOException("Invalid calendar reminder scope")
            }
            val overridesObject = data.getJSONObject("overrides")
            val overrides = mapEntries(overridesObject) { id, source ->
                val values = source.getJSONArray(id)
                // Offsets are collected into a set, so a stored array such as [60, 60] yields a
                // single entry.
                buildSet {
                    for (index in 0 until values.length()) {
                        val offset = values.getInt(index)
                        checkOffset(offset)
                        add(offset)
                    }
                }
            }
            val recordsObject = data.getJSONObject("records")
            val records = mapEntries(recordsObject) { id, source ->
                val value = source.getJSONObject(id)
                // org.json put with a null value removes the key, so a record written with a null
                // item has no "item" key and reads back with item null.
                val itemObject = value.optJSONObject("item")
                val item = itemObject?.let {
                    // A null from parseReminderItem means a stored date no longer parses, and that
                    // is treated as corrupt storage.
                    parseReminderItem(
                        it.getString("title"),
                        it.getString("date"),
                        it.optionalString("time"),
                        it.getString("zone"),
                        it.getBoolean("official"),
                    ) ?: throw IOException("Invalid stored reminder date")
                }
                val occurrencesObject = value.getJSONObject("occurrences")
                val occurrences = buildMap {
                    for (key in occurrencesObject.keys().asSequence()) {
                        // Keys are offsets that write stored as decimal strings, so "60" becomes
                        // 60; a non-numeric key throws NumberFormatException, which the catch
                        // below maps to IOException.
                        val offset = key.toInt()
                        checkOffset(offset)
                        val occurrence = occurrencesObject.getJSONObject(key)
                        put(
                            offset,
                            NativeReminderOccurrence(
                                Instant.parse(occurrence.getString("at")),
                                occurrence.getBoolean("delivered"),
                            ),
                        )
                    }
                }
                NativeReminderRecord(value.getInt("revision"), item, occurrences)
            }
            NativeReminderSnapshot(
                owner = owner,
                cycle = cycle,
                scope = scope,
                enabled = data.getBoolean("enabled"),
                lastSync = data.optionalString("lastSync")?.let(Instant::parse),
                overrides = overrides,
                records = records,
            )
        } catch (error: JSONException) {
            // JSONException covers missing keys and wrong value types from the get calls above.
            throw IOException("Invalid stored calendar reminders", error)
        } catch (error: DateTimeException) {
            throw IOException("Invalid stored calendar reminder time", error)
        } catch (error: NumberFormatException) {
            throw IOException("Invalid stored calendar reminder offset", error)
        }
    }

    fun write(snapshot: NativeReminderSnapshot) {
        val overrides = JSONObject()
        // Offsets are sorted so the same set always serializes in the same order.
        snapshot.overrides.forEach { (id, offsets) ->
            overrides.put(id, JSONArray(offsets.sorted()))
        }
        val records = JSONObject()
        snapshot.records.forEach { (id, record) ->
            val item = record.item?.let {
                // A null time is dropped from the object and read back as null through
                // optionalString.
                JSONObject()
                    .put("title", it.title)
                    .put("date", it.date.toString())
                    .put("time", it.time?.toString())
                    .put("zone", it.zone.id)
                    .put("official", it.official)
            }
            val occurrences = JSONObject()
            record.occurrences.forEach { (offset, occurrence) ->
                occurrences.put(
                    offset.toString(),
                    JSONObject()
                        .put("at", occurrence.at.toString())
                        .put("delivered", occurrence.delivered),
                )
            }
            records.put(
                id,
                JSONObject()
                    .put("revision", record.revision)
                    .put("item", item)
                    .put("occurrences", occurrences),
            )
        }
        // A null lastSync is likewise omitted from the stored document.
        file.write(
            JSONObject()
                .put("owner", snapshot.owner)
                .put("cycle", snapshot.cycle)
                .put("scope", snapshot.scope)
                .put("enabled", snapshot.enabled)
                .put("lastSync", snapshot.lastSync?.toString())
                .put("overrides", overrides)
                .put("records", records),
        )
    }

    fun clear() = file.clear()

    /**
     * The IOException thrown here is not one of the types read catches, so it passes through read
     * unchanged.
     */
    private fun checkOffset(offset: Int) {
        if (offset !in nativeReminderOffsetOptions) throw IOException("Invalid calendar reminder offset")
    }

    /**
     * Every key must match nativeReminderItemId, and the lambda receives the key and the parent
     * object so it can pick the typed getter itself.
     */
    private fun <T> mapEntries(
        object_: JSONObject,
        value: (String, JSONObject) -> T,
    ): Map<String, T> = buildMap {
        for (key in object_.keys().asSequence()) {
            if (!nativeReminderItemId.matches(key)) throw IOException("Invalid calendar reminder item")
            put(key, value(key, object_))
        }
    }
}

/**
 * Gives null for an absent key, JSON null, or a non-string value such as a number.
 */
private fun JSONObject.optionalString(key: String): String? =
    opt(key).let { if (it is String) it else null }

/**
 * optInt returns 0 for a missing or non-numeric revision, so the positivity check rejects that
 * case along with any negative value.
 */
internal fun reminderRecordFromJson(source: JSONObject): Pair<String, NativeReminderRecord>? {
    val id = source.optionalString("id") ?: return null
    if (!nativeReminderItemId.matches(id)) return null
    val revision = source.optInt("revision").takeIf { it > 0 } ?: return null
    // Event fields come from snake_case keys, and approximateEnd is false when absent.
    val official = source.optJSONObject("event")?.let {
        NativeReminderOfficialDate(
            title = it.optionalString("title"),
            status = it.optionalString("date_status"),
            type = it.optionalString("type"),
            precision = it.optionalString("precision"),
            startDate = it.optionalString("start_date"),
            startTime = it.optionalString("start_time"),
            endDate = it.optionalString("end_date"),
            endTime = it.optionalString("end_time"),
            timezone = it.optionalString("timezone"),
            approximateEnd = it.optBoolean("approximate_end"),
        )
    }
    val item = nativeReminderItem(
        kind = source.optionalString("kind"),
        status = source.optionalString("status"),
        title = source.optionalString("title"),
        date = source.optionalString("custom_date"),
        time = source.optionalString("custom_time"),
        timezone = source.optionalString("timezone"),
        event = official,
    )
    return id to NativeReminderRecord(revision, item)
}
