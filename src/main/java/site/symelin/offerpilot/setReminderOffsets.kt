/*
 * Forwards an id's nullable day offsets with the account's reminderOwner and cycle.
 */
package site.symelin.offerpilot

internal suspend fun setReminderOffsets(controller: NativeReminderController, account: NativeAccount, id: String, days: Set<Int>?) {
    controller.setOffsets(account.reminderOwner, account.cycle, id, days)
}
