/*
 * Replaces the archive state with whatever access.get returns for the query archive=1.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun loadArchive(
    access: PremiumAccess,
    archive: MutableState<JSONObject>,
) {
    archive.value = access.get(mapOf("archive" to "1"))
}
