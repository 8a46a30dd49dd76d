/*
 * Reloads the interview model with alerts on, then clears any picker prefill and opens the picker
 * page; if the load throws, the page does not change.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun openInterviewPicker(
    access: PremiumAccess,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>,
    pickerPrefill: MutableState<String?>,
    page: MutableState<InterviewPage>,
) {
    loadInterview(access, model, targetKey, alert = true)
    pickerPrefill.value = null
    page.value = InterviewPage.Picker
}
