/*
 * Tracks reminder status flags, the last sync time and per-item offset overrides, with storage
 * failure flagged separately.
 */
package site.symelin.offerpilot

import java.time.Instant

data class NativeReminderState(
    val loaded: Boolean = false,
    val enabled: Boolean = false,
    val permissionGranted: Boolean = false,
    val lastSync: Instant? = null,
    val overrides: Map<String, Set<Int>> = emptyMap(),
    val storageError: Boolean = false,
)
