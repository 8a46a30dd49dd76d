/*
 * Toggles reminders through the controller, keyed by the account's reminderOwner and cycle.
 */
package site.symelin.offerpilot

internal suspend fun setRemindersEnabled(controller: NativeReminderController, account: NativeAccount, enabled: Boolean) {
    controller.setEnabled(account.reminderOwner, account.cycle, enabled)
}
