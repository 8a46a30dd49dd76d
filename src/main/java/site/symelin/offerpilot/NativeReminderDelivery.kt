/*
 * Groups a reminder item, one day offset and a NativeReminderRecord into a single value.
 */
package site.symelin.offerpilot

data class NativeReminderDelivery(
    val item: NativeReminderItem,
    val days: Int,
    val record: NativeReminderRecord,
)
