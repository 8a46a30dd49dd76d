/*
 * Shows the target picker, loading the interview model first only when there are targets.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun showTargetPicker(
    targets: List<JSONObject>,
    initial: String,
    access: PremiumAccess,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>,
    pickerPrefill: MutableState<String>,
    page: MutableState<InterviewPage>
) {
    // With an empty list no load happens, so model and targetKey keep their current values.
    if (targets.isNotEmpty()) loadInterview(access, model, targetKey)
    pickerPrefill.value = initial
    page.value = InterviewPage.Picker
}
