/*
 * Stores one owner and cycle's settings and per-item records; the next alarm is the earliest
 * across records, and only while enabled.
 */
package site.symelin.offerpilot

import java.time.Instant

data class NativeReminderSnapshot(
    val owner: String,
    val cycle: String,
    val scope: String,
    val enabled: Boolean = false,
    val lastSync: Instant? = null,
    val overrides: Map<String, Set<Int>> = emptyMap(),
    val records: Map<String, NativeReminderRecord> = emptyMap(),
) {
  fun belongsTo(owner: String, cycle: String): Boolean =
      this.owner == owner && this.cycle == cycle

  fun next(now: Instant): Instant? =
      if (enabled) records.values.mapNotNull{it.next(now)}.minOrNull() else null

  /**
   * A route is accepted only when reminders are enabled, owner, cycle and scope match, and its
   * item id names a record that still holds an item.
   */
  fun ownsRoute(owner: String, cycle: String, route: NativeReminderRoute): Boolean =
      enabled && belongsTo(owner, cycle) && route.cycle == cycle &&
          route.scope == scope && records[route.itemId]?.item != null
}
