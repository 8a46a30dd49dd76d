/*
 * Keeps a single stored reminder snapshot tied to one owner and cycle, edits it, posts due
 * reminders, schedules the next alarm and publishes a summary as state. Public calls run through
 * access, which holds ReminderLock on the IO dispatcher and turns IOException or SecurityException
 * into false with storageError set. Edits go through change and then update. useAccount must run
 * first, because change never creates a snapshot.
 */
package site.symelin.offerpilot

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

internal class NativeReminderController(context: Context, origin: String) {
    private val storage = NativeReminderStorage(context.applicationContext, origin)
    private val platform = NativeReminderPlatform(context.applicationContext)
    private val _state = MutableStateFlow(NativeReminderState())
    val state: StateFlow<NativeReminderState> = _state.asStateFlow()

    suspend fun useAccount(
        owner: String,
        cycle: String,
    ): Boolean = access {
        // Ids that fail their patterns return false before storage is read.
        if (!nativeReminderOwnerId.matches(owner) || !nativeReminderCycleId.matches(cycle)) return@access false
        val stored = storage.read()
        // A snapshot for another owner or cycle, or no snapshot at all, is replaced by a fresh one
        // with a dashless UUID (32 characters), which update then writes.
        val selected = stored?.takeIf { it.belongsTo(owner, cycle) }
            ?: NativeReminderSnapshot(owner, cycle, UUID.randomUUID().toString().replace("-", ""))
        update(stored, selected)
        true
    }

    suspend fun clearAccount(): Boolean = access {
        try {
            storage.clear()
        } finally {
            platform.clear()
            publish(null)
        }
        true
    }

    suspend fun syncItems(
        owner: String,
        cycle: String,
        items: JSONArray,
    ): Boolean = change(owner, cycle) { snapshot, now ->
        if (!snapshot.enabled) return@change snapshot
        val records = buildMap {
            for (index in 0 until items.length()) {
                // One bad entry makes change return false and store nothing; a repeated id keeps
                // the last record.
                val item = items.optJSONObject(index) ?: return@change null
                val (id, record) = reminderRecordFromJson(item) ?: return@change null
                put(id, record.reconcile(snapshot.records[id], snapshot.overrides[id], now))
            }
        }
        // Records missing from items are dropped along with their overrides: overrides for A and
        // B, with items holding only A, leave only A's override.
        snapshot.copy(records = records, overrides = snapshot.overrides.filterKeys { it in records }, lastSync = now)
    }

    suspend fun syncItem(
        owner: String,
        cycle: String,
        item: JSONObject,
    ): Boolean = change(owner, cycle) { snapshot, now ->
        if (!snapshot.enabled) return@change snapshot
        val (id, record) = reminderRecordFromJson(item) ?: return@change null
        // Unlike syncItems, this leaves other records, overrides and lastSync as they are.
        snapshot.copy(records = snapshot.records + (id to record.reconcile(snapshot.records[id], snapshot.overrides[id], now)))
    }

    suspend fun setEnabled(
        owner: String,
        cycle: String,
        enabled: Boolean,
    ): Boolean = change(owner, cycle) { snapshot, _ ->
        if (enabled) snapshot.copy(enabled = true)
        else snapshot.copy(enabled = false, records = emptyMap(), lastSync = null)
    }

    suspend fun setOffsets(
        owner: String,
        cycle: String,
        itemId: String,
        days: Set<Int>?,
    ): Boolean = change(owner, cycle) { snapshot, now ->
        if (!nativeReminderItemId.matches(itemId)) return@change null
        // Every day must be an allowed offset; null days removes the override instead.
        if (days?.any { it !in nativeReminderOffsetOptions } == true) return@change null
        val overrides = if (days == null) snapshot.overrides - itemId else snapshot.overrides + (itemId to days.toSet())
        // With no record yet, only the override is stored, and later syncs pass it to reconcile.
        val current = snapshot.records[itemId]
            ?.let { it.reconcile(it, days, now) }
        snapshot.copy(
            overrides = overrides,
            records = if (current == null) snapshot.records else snapshot.records + (itemId to current),
        )
    }

    /**
     * There is no owner check: it re-runs delivery and scheduling on whatever is stored and
     * republishes the permission flag.
     */
    suspend fun refreshPermission(): Boolean = access {
        val now = Instant.now()
        val current = storage.read()
        val synchronized = deliverDueReminders(storage, platform, current, now)
        platform.schedule(synchronized, now)
        publish(synchronized)
        true
    }

    suspend fun refreshNotificationChannel(language: AppLanguage) {
        withContext(Dispatchers.IO) { platform.refreshNotificationChannel(language) }
    }

    suspend fun ownsRoute(
        owner: String,
        cycle: String,
        route: NativeReminderRoute,
    ): Boolean = access {
        storage.read()?.ownsRoute(owner, cycle, route) == true
    }

    private suspend fun change(
        owner: String,
        cycle: String,
        transform: (NativeReminderSnapshot, Instant) -> NativeReminderSnapshot?,
    ): Boolean = access {
        // Returns false for a missing or foreign snapshot, or when transform returns null for
        // invalid input.
        val current = storage.read()?.takeIf { it.belongsTo(owner, cycle) } ?: return@access false
        val next = transform(current, Instant.now()) ?: return@access false
        update(current, next)
        true
    }

    private fun update(
        previous: NativeReminderSnapshot?,
        current: NativeReminderSnapshot,
    ) {
        // The write is skipped when nothing changed; delivery below may write again with delivered
        // records.
        if (current != previous) storage.write(current)
        platform.invalidateNotifications(previous, current)
        val now = Instant.now()
        val synchronized = deliverDueReminders(storage, platform, current, now)
        platform.schedule(synchronized, now)
        publish(synchronized)
    }

    private fun publish(snapshot: NativeReminderSnapshot?) {
        // Permission is read afresh on each publish; a null snapshot yields a loaded, disabled
        // state without overrides.
        _state.value = NativeReminderState(
            loaded = true,
            enabled = snapshot?.enabled == true,
            permissionGranted = platform.notificationsAllowed(),
            lastSync = snapshot?.lastSync,
            overrides = snapshot?.overrides ?: emptyMap(),
        )
    }

    // Runs on the IO dispatcher under the shared reminder lock; I/O and permission failures flag the state as errored.
    private suspend fun access(action: () -> Boolean): Boolean = withContext(Dispatchers.IO) {
        // Only IOException and SecurityException are caught; any other exception propagates, and
        // the lock is released.
        synchronized(ReminderLock) {
            try {
                action()
            } catch (e: IOException) {
                _state.value = _state.value.copy(loaded = true, storageError = true)
                false
            } catch (e: SecurityException) {
                _state.value = _state.value.copy(loaded = true, storageError = true)
                false
            }
        }
    }
}

const val NativeReminderChannelId = "calendar_reminders"
private const val ReminderAlarm = "site.symelin.offerpilot.CALENDAR_REMINDER_ALARM"
private const val ReminderOpen = "site.symelin.offerpilot.OPEN_CALENDAR_REMINDER"
internal val ReminderLock = Any()

/**
 * Returns null unless the action is ReminderOpen and a data string is present.
 */
fun parseNativeReminderRoute(intent: Intent?) =
    intent?.takeIf { it.action == ReminderOpen }?.dataString?.let(::parseNativeReminderRouteUri)

/**
 * Delivers and schedules straight from storage without a controller; a storage or permission
 * failure cancels the alarm.
 */
internal fun refreshNativeReminderAlarm(context: Context) {
    val platform = NativeReminderPlatform(context)
    val storage = NativeReminderStorage(context, "https://app.example")
    val now = Instant.now()
    try {
        val stored = storage.read()
        val stable = deliverDueReminders(storage, platform, stored, now)
        platform.schedule(stable, now, true)
    } catch (_: IOException) {
        platform.cancelAlarm()
    } catch (_: SecurityException) {
        platform.cancelAlarm()
    }
}

internal fun deliverDueReminders(
    storage: NativeReminderStorage,
    platform: NativeReminderPlatform,
    snapshot: NativeReminderSnapshot?,
    now: Instant,
): NativeReminderSnapshot? {
    // Null, disabled or not-permitted snapshots come back unchanged, with nothing written or
    // posted.
    if (snapshot == null || !snapshot.enabled || !platform.notificationsAllowed()) return snapshot
    val deliveries = snapshot.records.mapNotNull { (key, record) ->
        record.deliver(now)?.let { key to it }
    }
    if (deliveries.isEmpty()) return snapshot
    // Persist the delivered state before posting notifications.
    val updated = snapshot.copy(records = snapshot.records + deliveries.associate { (key, value) ->
        key to value.record
    })
    storage.write(updated)
    // If the write throws, no notification is posted; each route combines the snapshot's cycle and
    // scope with the record key.
    deliveries.forEach { (key, delivery) ->
        platform.notify(NativeReminderRoute(snapshot.cycle, key, snapshot.scope), delivery.item)
    }
    return updated
}
