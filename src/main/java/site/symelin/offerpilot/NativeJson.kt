package site.symelin.offerpilot

import org.json.JSONArray
import org.json.JSONObject

// Readers of server JSON, shared under the names each area calls them by. Each is called both as a
// plain function and as an extension; the extension forms carry their own JVM names, since both
// would otherwise compile to the same static method.

/**
 * A missing key, JSON null, an object or an array give "" (optString would give "null" for a JSON
 * null). Numbers and booleans come back as text, so a numeric field still reads, e.g. 2 as "2".
 */
internal fun nativeText(value: JSONObject?, key: String): String {
    val raw = value?.opt(key)
    return if (raw is String || raw is Number || raw is Boolean) value!!.optString(key) else ""
}

@JvmName("nativeTextOf")
internal fun JSONObject.nativeText(key: String): String = nativeText(this, key)

/** Entries that are not objects are skipped; a missing array gives an empty list. */
internal fun nativeObjects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull(array::optJSONObject)

@JvmName("nativeObjectsOf")
internal fun JSONArray?.nativeObjects(): List<JSONObject> = nativeObjects(this)

/** Only string entries are kept, so nulls and numbers in the array are skipped. */
internal fun nativeStrings(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.opt(it) as? String }

@JvmName("nativeStringsOf")
internal fun JSONArray?.nativeStrings(): List<String> = nativeStrings(this)

/** The first key whose text is not blank wins, e.g. an English name before the fallback names. */
internal fun workspaceText(value: JSONObject?, vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> nativeText(value, key).takeIf(String::isNotBlank) }.orEmpty()

@JvmName("workspaceTextOf")
internal fun JSONObject.workspaceText(vararg keys: String): String = workspaceText(this, *keys)

internal fun workspaceObjects(array: JSONArray?): List<JSONObject> = nativeObjects(array)

internal fun workspaceStrings(array: JSONArray?): List<String> = nativeStrings(array)

@JvmName("workspaceStringsOf")
internal fun JSONArray?.workspaceStrings(): List<String> = nativeStrings(this)

internal fun pText(value: JSONObject?, vararg keys: String): String = workspaceText(value, *keys)

@JvmName("pTextOf")
internal fun JSONObject.pText(vararg keys: String): String = workspaceText(this, *keys)

internal fun pRows(value: JSONObject?, key: String): List<JSONObject> = nativeObjects(value?.optJSONArray(key))

@JvmName("pRowsOf")
internal fun JSONObject.pRows(key: String): List<JSONObject> = pRows(this, key)

internal fun pStrings(array: JSONArray?): List<String> = nativeStrings(array)

@JvmName("pStringsOf")
internal fun JSONArray?.pStrings(): List<String> = nativeStrings(this)

/** A note object may carry its text under any of these keys. */
internal fun JSONObject.pNote(): String = pText(this, "note", "text", "message", "label")

/** Strings and note objects alike; blank entries are dropped. */
internal fun pNotes(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
        when (val entry = array.opt(index)) {
            is String -> entry
            is JSONObject -> entry.pNote()
            else -> null
        }?.trim()?.takeIf(String::isNotEmpty)
    }

/** Only a PremiumFailure carries a message meant for the user; anything else gets the general one. */
internal fun pMessage(error: Throwable): String =
    (error as? PremiumFailure)?.message?.takeIf(String::isNotBlank) ?: "暫未能完成操作，請稍後重試。"

@JvmName("pMessageOf")
internal fun Throwable.pMessage(): String = pMessage(this)

internal fun string(value: JSONObject?, key: String): String = nativeText(value, key)

@JvmName("stringOf")
internal fun JSONObject.string(key: String): String = nativeText(this, key)

internal fun strings(array: JSONArray?): List<String> = nativeStrings(array)

@JvmName("stringsOf")
internal fun JSONArray?.strings(): List<String> = nativeStrings(this)

internal fun JSONArray?.objects(): List<JSONObject> = nativeObjects(this)
