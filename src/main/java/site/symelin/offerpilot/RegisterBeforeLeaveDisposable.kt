/*
 * On dispose, calls the leave-registration callback with null; a null callback makes dispose do
 * nothing.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.DisposableEffectResult

class RegisterBeforeLeaveDisposable(
    private val registerBeforeLeave: ((String?) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() { registerBeforeLeave?.invoke(null) }
}
