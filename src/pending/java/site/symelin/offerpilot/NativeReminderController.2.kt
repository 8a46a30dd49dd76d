package site.symelin.offerpilot

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.time.Instant

const val NativeReminderChannelId = "calendar_reminders"
private const val ReminderAlarm = "site.symelin.offerpilot.CALENDAR_REMINDER_ALARM"
private const val ReminderOpen = "site.symelin.offerpilot.OPEN_CALENDAR_REMINDER"
internal val ReminderLock = Any()

/**
 * Only intents carrying the open-reminder action are parsed; any other intent, or one without
 * data, yields null.
 */
fun parseNativeReminderRoute(intent: Intent?) =
    intent?.takeIf { it.action == ReminderOpen }?.dataString?.let(::parseNativeReminderRouteUri)

internal fun refreshNativeReminderAlarm(context: Context) {
    val platform = NativeReminderPlatform(context)
    val storage = NativeReminderStorage(context, "https://reminders.example")
    val now = Instant.now()
    // A storage or permission failure cancels the alarm instead of leaving an earlier schedule
    // armed.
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
    // If reminders are off or notifications are blocked, nothing is marked delivered, so due
    // reminders stay pending for a later refresh.
    if (snapshot == null || !snapshot.enabled || !platform.notificationsAllowed()) return snapshot
    val deliveries = snapshot.records.mapNotNull { (key, record) ->
        record.deliver(now)?.let { key to it }
    }
    if (deliveries.isEmpty()) return snapshot
    // Persist the delivered state before posting notifications.
    val updated = snapshot.copy(records = snapshot.records + deliveries.associate { (key, value) ->
        key to value.record
    })
    // If the process dies after this write, a notification may be lost but is never posted twice.
    storage.write(updated)
    deliveries.forEach { (key, delivery) ->
        platform.notify(NativeReminderRoute(snapshot.cycle, key, snapshot.scope), delivery.item)
    }
    return updated
}
