/*
 * Holds one scheduled reminder instant and whether it was delivered, which defaults to false.
 */
package site.symelin.offerpilot

import java.time.Instant

data class NativeReminderOccurrence(
    val at: Instant,
    val delivered: Boolean = false,
)
