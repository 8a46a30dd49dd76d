package site.symelin.offerpilot

import org.json.JSONObject

/**
 * The same quiet load the picker makes (failures stay silent).
 */
private suspend fun reloadModelFromTarget(
    access: PremiumAccess,
    model: androidx.compose.runtime.MutableState<JSONObject?>,
    targetKey: androidx.compose.runtime.MutableState<String>
) = loadInterview(access, model, targetKey)
