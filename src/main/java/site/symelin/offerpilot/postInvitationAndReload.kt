/*
 * Posts the invitation fields, reloads the interview model, switches to the Desk page and then
 * notifies the user.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun postInvitationAndReload(
    access: PremiumAccess,
    fields: JSONObject,
    notify: (String, Boolean) -> Unit,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>,
    page: MutableState<InterviewPage>,
) {
    // If this post throws, the reload, page switch and notice are all skipped.
    access.post("invitation", fields)
    loadInterview(access, model, targetKey)
    page.value = InterviewPage.Desk
    notify("面試通知已加入升學日曆。", false)
}
