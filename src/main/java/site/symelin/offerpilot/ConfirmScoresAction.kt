/*
 * Sends the draft's confirmation payload to the confirm-scores endpoint and routes the reply. A
 * 401 hands off to the session-expiry callback. A locked planning snapshot clears the stored
 * draft, publishes a null calendar draft and passes the body to onConfirmed. Any other reply or
 * failure sets an error message. The finally block resets submitting to false whatever the
 * outcome.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class ConfirmScoresAction(
    private val api: NativeApi,
    private val current: PlanningDraft,
    private val account: NativeAccount,
    private val catalogue: PlanningDirectory,
    private val estimated: Boolean,
    private val applicable: Set<String>,
    private val onSessionExpired: () -> Unit,
    private val store: PlanningDraftStore?,
    private val onConfirmed: (JSONObject) -> Unit,
    private val publishCalendarDraft: State<(JSONObject?) -> Unit>,
    private val error: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val payload = current.confirmationPayload(
                account.cycle,
                account.context.string("recommendation_data_version"),
                catalogue,
                estimated,
                applicable,
            )
            val response = api.post("/api/confirm-scores", payload, token = account.token, analysisId = account.analysisId)
            // The return skips the snapshot check and error handling; submitting is still reset by
            // finally.
            if (response.status == 401) return onSessionExpired()
            if (isLockedPlanningSnapshot(response, account)) {
                store?.clear()
                publishCalendarDraft.value(null)
                onConfirmed(response.body)
                return
            }
            error.value = planningResponseError(response, "暫時未能確認資料，請稍後再試。")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error.value = "暫時未能連接服務。請稍後再試，草稿仍會保留。"
        } finally {
            submitting.value = false
        }
    }
}
