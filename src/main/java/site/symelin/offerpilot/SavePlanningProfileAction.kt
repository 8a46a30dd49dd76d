/*
 * Posts the admission cycle and the current supplement values to the planning-profile-completion
 * endpoint and routes the reply. A 401 calls the session-expiry callback, and a locked planning
 * snapshot passes the body to onConfirmed. Any other reply or failure sets an error message. The
 * finally block resets saving to false on every exit.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class SavePlanningProfileAction(
    private val account: NativeAccount,
    private val api: NativeApi,
    private val onSessionExpired: () -> Unit,
    private val onConfirmed: (JSONObject) -> Unit,
    private val supplementValues: MutableState<Map<String, String>>,
    private val error: MutableState<String>,
    private val saving: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // JSONObject(Map) copies the map's entries, so later edits to supplementValues do not
            // change this payload.
            val payload = JSONObject()
                .put("admission_cycle", account.cycle)
                .put("supplements", JSONObject(supplementValues.value))
            val response = api.post("/api/planning-profile-completion", payload, token = account.token, analysisId = account.analysisId)
            if (response.status == 401) return onSessionExpired()
            if (isLockedPlanningSnapshot(response, account)) {
                onConfirmed(response.body)
                return
            }
            error.value = planningResponseError(response, "暫時未能補充報考資料，請稍後重試。")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error.value = "暫時未能連接服務，請稍後重試。"
        } finally {
            saving.value = false
        }
    }
}
