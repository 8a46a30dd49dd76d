/*
 * Bridges reminder snapshots to Android alarms and notifications. schedule finds the snapshot's
 * next due instant and keeps a single broadcast alarm for it. It skips re-arming when that instant
 * equals scheduledAt, which lives in the companion and so is shared by every instance in the
 * process. notify posts one notification per item, tagged with the item id under a fixed id, so
 * invalidateNotifications and cancelNotifications can remove them by tag. The calendar_reminders
 * channel is created or renamed for the stored app language before anything is posted.
 */
package site.symelin.offerpilot

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.time.Instant

class NativeReminderPlatform(private val context: Context) {
    private val alarms = context.getSystemService(AlarmManager::class.java)!!
    private val notifications = context.getSystemService(NotificationManager::class.java)!!

    /**
     * All three conditions must hold. A missing channel counts as allowed, because a null
     * importance is not IMPORTANCE_NONE.
     */
    fun notificationsAllowed(): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            notifications.areNotificationsEnabled() &&
            notifications.getNotificationChannel("calendar_reminders")?.importance != NotificationManager.IMPORTANCE_NONE

    fun schedule(snapshot: NativeReminderSnapshot?, now: Instant, force: Boolean = false) {
        // The channel is created before notificationsAllowed runs, so its importance check sees a
        // real channel.
        if (snapshot?.enabled == true) refreshNotificationChannel(AppLanguage.stored(context).context(context), create = true)
        // next is null when the snapshot is null or disabled, notifications are blocked, or
        // next(now) finds nothing; each of these cases cancels the alarm.
        val next = snapshot?.takeIf { it.enabled && notificationsAllowed() }?.next(now)
        if (next == null) {
            cancelAlarm()
            return
        }
        // scheduledAt lives only in memory and is null after a process restart; force re-arms even
        // when the instant is unchanged.
        if (!force && next == scheduledAt) return
        // Request code 0 and a fixed action always resolve to the same PendingIntent, so a new
        // alarm replaces the previous one.
        val intent = alarmIntent(PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // A past instant is clamped to now, so an overdue reminder fires right away.
        // setAndAllowWhileIdle may fire during idle but is not exact.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, maxOf(next, now).toEpochMilli(), intent)
        scheduledAt = next
    }

    fun cancelAlarm() {
        // Cleared first, so the next schedule call re-arms even when no PendingIntent exists.
        scheduledAt = null
        // FLAG_NO_CREATE returns null when no alarm was ever set, leaving nothing to cancel.
        val intent = alarmIntent(PendingIntent.FLAG_NO_CREATE) ?: return
        alarms.cancel(intent)
        intent.cancel()
    }

    fun clear() {
        cancelAlarm()
        cancelNotifications()
    }

    fun invalidateNotifications(previous: NativeReminderSnapshot?, current: NativeReminderSnapshot) {
        // Disabling reminders or switching scope drops every reminder notification.
        if (!current.enabled || previous?.scope != current.scope) {
            cancelNotifications()
            return
        }
        // Only items that were removed, or whose item or occurrences changed, lose their
        // notification.
        previous.records
            .filter { (id, old) -> current.records[id]?.item != old.item || current.records[id]?.occurrences != old.occurrences }
            .keys
            .forEach { notifications.cancel(notificationTag(it), NotificationId) }
    }

    fun notify(route: NativeReminderRoute, item: NativeReminderItem) {
        if (!notificationsAllowed()) return
        val language = AppLanguage.stored(context)
        val localized = language.context(context)
        refreshNotificationChannel(localized, create = true)
        val channelName = localized.getString(R.string.reminder_channel_name)
        // Official titles go through the catalog translation; custom titles are shown as typed.
        val title = if (item.official) loadAppTextCatalog(context, language).translate(item.title) else item.title
        val open = Intent(context, MainActivity::class.java).apply {
            action = "site.symelin.offerpilot.OPEN_CALENDAR_REMINDER"
            data = Uri.parse(nativeReminderRouteUri(route))
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // PendingIntent matching compares the data URI, so each route gets its own content intent
        // even with request code 0.
        val contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE)
        // Shown on a secure lock screen in place of the private notification, so the title stays
        // hidden there.
        val publicNotification = Notification.Builder(context, "calendar_reminders")
            .setSmallIcon(R.drawable.ic_calendar)
            .setContentTitle(channelName)
            .setContentText(localized.getString(R.string.reminder_notification_public_body))
            .setContentIntent(contentIntent)
            .build()
        val notification = Notification.Builder(context, "calendar_reminders")
            .setSmallIcon(R.drawable.ic_calendar)
            .setContentTitle(channelName)
            .setContentText(title)
            .setStyle(Notification.BigTextStyle().bigText(title))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // A fixed id with a per-item tag means notifying the same item again replaces its earlier
        // notification.
        notifications.notify(notificationTag(route.itemId), NotificationId, notification)
    }

    internal fun refreshNotificationChannel(language: AppLanguage) {
        // With create set to false, a language change only renames a channel that already exists.
        refreshNotificationChannel(language.context(context), create = false)
    }

    private fun refreshNotificationChannel(localized: Context, create: Boolean) {
        val existing = notifications.getNotificationChannel("calendar_reminders")
        if (existing == null && !create) return
        val name = localized.getString(R.string.reminder_channel_name)
        val description = localized.getString(R.string.reminder_channel_description)
        // Skips the system call when the name and description already match.
        if (existing?.name == name && existing.description == description) return
        // Reusing the existing channel keeps the importance the user chose; re-registering an
        // existing id updates only its name and description.
        val channel = existing ?: NotificationChannel(
            "calendar_reminders",
            name,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.name = name
        channel.description = description
        notifications.createNotificationChannel(channel)
    }

    private fun alarmIntent(flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, NativeReminderReceiver::class.java).setAction("site.symelin.offerpilot.CALENDAR_REMINDER_ALARM"),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun cancelNotifications() {
        // Only tags with the reminder prefix are cancelled, so the app's other notifications are
        // left alone.
        notifications.activeNotifications
            .filter { it.tag?.startsWith(NotificationTagPrefix) == true }
            .forEach { notifications.cancel(it.tag, it.id) }
    }

    private fun notificationTag(itemId: String): String = NotificationTagPrefix + itemId

    companion object {
        private var scheduledAt: Instant? = null
        private const val NotificationId = 1
        private const val NotificationTagPrefix = "calendar-reminder:"
    }
}
