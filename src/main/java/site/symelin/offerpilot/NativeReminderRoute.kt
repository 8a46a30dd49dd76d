/*
 * Addresses a reminder item by cycle, item id and scope for snapshot matching.
 */
package site.symelin.offerpilot

data class NativeReminderRoute(val cycle: String, val itemId: String, val scope: String)
