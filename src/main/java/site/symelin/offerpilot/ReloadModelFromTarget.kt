package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The same quiet load the picker makes (failures stay silent).
 */
private suspend fun reloadModelFromTarget(
    access: PremiumAccess,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>
) = loadInterview(access, model, targetKey)
