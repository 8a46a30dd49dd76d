/*
 * Runs action through premiumRequest with an error handler, then always resets the busy flag.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal suspend fun runPremiumAction(
    access: PremiumAccess,
    action: suspend () -> Unit,
    notify: (String, Boolean) -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        premiumRequest(
            {
                // For a NativeAnalysisException, access.requireEngineSession gets the error before
                // its pMessage text goes to notify with true.
                if (it is NativeAnalysisException) access.requireEngineSession(it)
                notify(pMessage(it), true)
            },
            action,
        )
    } finally {
        // The busy flag is cleared even when the request fails.
        busy.value = false
    }
}
