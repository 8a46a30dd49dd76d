/*
 * Suspends while the given reminder controller runs its refreshPermission call.
 */
package site.symelin.offerpilot

internal suspend fun refreshReminderPermission(controller: NativeReminderController) {
    controller.refreshPermission()
}
