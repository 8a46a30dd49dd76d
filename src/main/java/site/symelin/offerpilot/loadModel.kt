/*
 * Only delegates to loadInterview, handing it the model and targetKey states to update.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun loadModel(
    access: PremiumAccess,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>,
) {
    loadInterview(access, model, targetKey)
}
