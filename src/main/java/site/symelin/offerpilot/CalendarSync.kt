package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray

// Poll this admission cycle's calendar items every 8 seconds. A 401 means
// the session is gone, so it is expired and polling stops; any other
// failure only marks the calendar as failed and does not clear
// personalItemsState, so the last known items keep showing.
internal suspend fun runCalendarSync(
    api: NativeApi,
    account: NativeAccount,
    auth: NativeAuth,
    personalItemsStampState: MutableState<String>,
    personalItemsState: MutableState<JSONArray>,
    calendarFailedState: MutableState<Boolean>,
) {
    // Exits only on a 401 or when the coroutine is cancelled.
    while (true) {
        try {
            val response = api.get(
                "/api/student/calendar",
                mapOf("admission_cycle" to account.cycle),
                token = account.token,
            )
            // Null when the body has no "items" array, which sends the response to the failed
            // branch.
            val items = response.body.optJSONArray("items")
            when {
                response.status == 401 -> {
                    auth.expireSession()
                    return
                }

                // Ignore responses for a different admission cycle.
                response.ok && response.body.optBoolean("ok") &&
                    nativeText(response.body, "admission_cycle") == account.cycle &&
                    items != null -> signedWorkspaceUpdateCalendarItems(
                        personalItemsStampState = personalItemsStampState,
                        personalItemsState = personalItemsState,
                        calendarFailedState = calendarFailedState,
                        items = items,
                    )

                else -> signedWorkspaceSetCalendarFailed(calendarFailedState, true)
            }
        } catch (error: CancellationException) {
            // Must be rethrown, or the generic Exception catch below would swallow cancellation
            // and keep polling forever.
            throw error
        } catch (error: Exception) {
            // Keep polling; just surface staleness.
            signedWorkspaceSetCalendarFailed(calendarFailedState, true)
        }
        // Runs after success and failure alike, so every attempt is spaced 8000 ms apart.
        delay(8000)
    }
}
