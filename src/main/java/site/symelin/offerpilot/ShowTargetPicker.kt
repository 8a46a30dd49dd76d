package site.symelin.offerpilot

import org.json.JSONObject

private suspend fun showTargetPicker(
    targets: List<JSONObject>,
    initial: String,
    access: PremiumAccess,
    model: androidx.compose.runtime.MutableState<JSONObject?>,
    targetKey: androidx.compose.runtime.MutableState<String>,
    pickerPrefill: androidx.compose.runtime.MutableState<String>,
    page: androidx.compose.runtime.MutableState<InterviewPage>
) {
    // Refreshes quietly only when targets exist. The picker page opens with the prefill even for
    // an empty list.
    if (targets.isNotEmpty()) loadInterview(access, model, targetKey)
    pickerPrefill.value = initial
    page.value = InterviewPage.Picker
}
