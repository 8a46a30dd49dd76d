/*
 * Keeps an interview attempt's editable state as Compose state, starting from a server JSON
 * snapshot. move and put change the index and notes and record an edit; put does nothing once the
 * attempt is submitted. payload packs the notes and index with the record's revision, and accept
 * replaces everything from a newer snapshot and clears dirty.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

internal class InterviewDraft(server: JSONObject) {
    var record by mutableStateOf(server)
        private set
    val questions = server.pRows("questions")
    val id = server.pText("id")
    val target = server.pText("target_key")
    val languages = server.optJSONArray("allowed_languages").pStrings()

    var notes by mutableStateOf(readNotes(server))
        private set
    var index by mutableIntStateOf(server.optInt("current_index"))
        private set
    /**
     * Counts local edits. Each markDirty adds one, and accept never resets it.
     */
    var version by mutableIntStateOf(0)
        private set
    var dirty by mutableStateOf(false)
        private set

    val submitted: Boolean
        get() = record.pText("state") == "submitted"

    fun move(next: Int) {
        // Out-of-range or unchanged indices are ignored. A submitted attempt can still be browsed,
        // but moving is not counted as an edit.
        if (next !in questions.indices || index == next) return
        index = next
        if (!submitted) markDirty()
    }

    fun put(question: String, note: String) {
        if (submitted || notes[question].orEmpty() == note) return
        // Limit to 4000 code points without splitting surrogate pairs.
        val limited = if (note.codePointCount(0, note.length) > 4000) {
            note.substring(0, note.offsetByCodePoints(0, 4000))
        } else {
            note
        }
        // Checked again after trimming. If a note over 4000 code points starts with the stored
        // text, nothing changes.
        if (notes[question].orEmpty() == limited) return
        notes = notes + (question to limited)
        markDirty()
    }

    /**
     * Sends every note, not only changed ones, with the revision of the last accepted record.
     */
    fun payload(): JSONObject = JSONObject()
        .put("attempt_id", id)
        .put("revision", record.optInt("revision"))
        .put("answers", JSONObject(notes))
        .put("current_index", index)

    fun accept(server: JSONObject) {
        record = server
        notes = readNotes(server)
        index = server.optInt("current_index")
        dirty = false
    }

    private fun markDirty() {
        version += 1
        dirty = true
    }

    private fun readNotes(snapshot: JSONObject): Map<String, String> {
        val source = snapshot.optJSONObject("answers") ?: return emptyMap()
        val values = linkedMapOf<String, String>()
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            values[key] = source.optString(key)
        }
        return values
    }
}
