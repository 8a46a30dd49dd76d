package site.symelin.offerpilot

import org.json.JSONObject

/**
 * Same load as the picker's, but without its silent = true flag.
 */
private suspend fun reloadModelFromTarget(
    access: PremiumAccess,
    model: androidx.compose.runtime.MutableState<JSONObject?>,
    targetKey: androidx.compose.runtime.MutableState<String>
) = nativeInterviewLoad(access, model, targetKey)
