/*
 * Posts the account's email-reminder on/off choice for its admission cycle to the settings
 * endpoint and passes the reply to handleReminderResponse. Errors other than cancellation set
 * issue, and busy is cleared on every exit.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveCalendarEmailReminders(
    api: NativeApi,
    path: String,
    account: NativeAccount,
    enabled: Boolean,
    languageTag: String,
    onAccess: (Int) -> Unit,
    settings: MutableState<JSONObject?>,
    issue: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val body = JSONObject()
            .put("admission_cycle", account.cycle)
            .put("enabled", enabled)
        val response = api.post(
            "$path/settings",
            body,
            mapOf("lang" to languageTag),
            account.token
        )
        handleReminderResponse(onAccess, settings, issue, response)
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed update.
        throw cancellation
    } catch (error: Exception) {
        issue.value = "暫時未能更新提醒。"
    } finally {
        busy.value = false
    }
}
