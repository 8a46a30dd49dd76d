/*
 * Builds the Compose dialogs for device calendar reminders: one switches reminders on or off,
 * handles the Android notification permission and settings, and shows the last successful sync,
 * and another picks the reminder lead days for a single item. Values come in through
 * NativeReminderState and parameters, and every change goes back out through callbacks
 * (onEnabledChange, onPermissionChanged, onSave, onClose), so the caller owns storage.
 * calendarReminderDaysLabel turns a set of lead days into one sentence. Both activity launchers
 * end in onPermissionChanged, so the caller re-reads permission state after the user returns.
 */
package site.symelin.offerpilot

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Zoned to Hong Kong, so a sync time prints as Hong Kong wall time whatever the device zone is.
 * Built once and reused for every non-English render.
 */
private val reminderSyncFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
    .withZone(ZoneId.of("Asia/Hong_Kong"))

// The slot texts without captures are this file's compose singletons, kept in
// NativeCalendarReminderUiSingletons, named apart from the class the compiler makes for this file.
@Composable
internal fun CalendarAppReminderDialog(
    state: NativeReminderState,
    onEnabledChange: (Boolean) -> Unit,
    onPermissionChanged: () -> Unit,
    onClose: () -> Unit
) {
    // Reads the context, language and text catalog from composition locals, so the dialog follows
    // whatever the caller provides.
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    // Holds only the settings-launch failure message. Each launch clears it first, so an old error
    // disappears once a later attempt runs.
    var issue by remember { mutableStateOf("") }
    // The granted flag is ignored; onPermissionChanged lets the caller check the real permission
    // state itself.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onPermissionChanged() }
    // Settings screens return no useful result, so returning from one only triggers the same
    // re-check.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onPermissionChanged() }
    // Recomputed on each recomposition and always false below Android 13, where no runtime
    // notification permission exists. On those devices only the settings button is offered.
    val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    // The early return makes it safe to use directly as a click handler on any API level.
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        issue = ""
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    fun openAndroidNotificationSettings() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // If the whole app is blocked, takeIf yields null and the app-level page opens, since the
        // channel page alone cannot fix that. A missing channel also gives null.
        val channel = manager
            ?.takeIf { it.areNotificationsEnabled() }
            ?.getNotificationChannel("calendar_reminders")
        // Go to the channel page only when the reminder channel itself is blocked.
        val opensChannelSettings = channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE
        val intent = Intent(
            if (opensChannelSettings) Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            else Settings.ACTION_APP_NOTIFICATION_SETTINGS
        ).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        if (opensChannelSettings) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "calendar_reminders")
        }
        issue = ""
        // launch can throw when no activity handles the intent. The app details page is the
        // fallback, and the message is shown only if that fails too.
        val opened = runCatching { settingsLauncher.launch(intent) }
        if (opened.isFailure) {
            runCatching {
                settingsLauncher.launch(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                )
            }.onFailure { issue = "未能開啟 Android 通知設定。" }
        }
    }
    // Dismissing and Close both call onClose only; the switch already reports changes through
    // onEnabledChange, so there is nothing to confirm.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = NativeCalendarReminderUiSingletons.closeLabel) },
        title = NativeCalendarReminderUiSingletons.appRemindersTitle,
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                WorkspaceMessage(
                    "開啟後，這部裝置可就已加入待辦的官方限期及有日期的個人事項發出提醒。"
                )
                // The whole row is the toggle target, and the Switch gets a null onCheckedChange,
                // so one tap flips the value once. Input is disabled until state.loaded.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = state.enabled,
                            enabled = state.loaded,
                            role = Role.Switch,
                            onValueChange = {
                                onEnabledChange(it)
                                if (it && needsPermission) requestNotificationPermission()
                            }
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("在本裝置接收提醒", Modifier.weight(1f))
                    Switch(checked = state.enabled, onCheckedChange = null, enabled = state.loaded)
                }
                if (!state.loaded) WorkspaceProgress("正在載入提醒設定…")
                // state.permissionGranted comes from the caller and can be false even when
                // needsPermission is false, such as when notifications or the channel are blocked.
                // That is why the settings button shows whenever this warning does.
                if (state.enabled && !state.permissionGranted) {
                    WorkspaceMessage(
                        "Android 通知已關閉。請允許通知以接收 App 提醒。",
                        error = true
                    )
                    if (needsPermission) {
                        TextButton(onClick = ::requestNotificationPermission, content = NativeCalendarReminderUiSingletons.allowNotificationsLabel)
                    }
                    TextButton(onClick = ::openAndroidNotificationSettings, content = NativeCalendarReminderUiSingletons.openNotificationSettingsLabel)
                }
                if (state.storageError) {
                    WorkspaceMessage("未能儲存本裝置的提醒設定，請重試。", error = true)
                }
                if (issue.isNotEmpty()) WorkspaceMessage(issue, error = true)
                HorizontalDivider()
                WorkspaceHeading("預設提醒")
                WorkspaceMessage(
                    "官方限期提前 7 日、1 日及當日提醒。個人事項提前 1 日及當日提醒。可在各事項內調整。"
                )
                WorkspaceMessage(
                    "當日提醒一般在事項當地上午 9 時送出。較早到期的事項會安排在截止前，Android 可能稍後送出通知。"
                )
                WorkspaceMessage(
                    "當日才同步的未到期事項，仍可收到當日提醒。"
                )
                WorkspaceMessage(
                    "官方限期須已確認。暫定、待公布、參考時段及標示為「約」的截止時間不設提醒。"
                )
                HorizontalDivider()
                WorkspaceHeading("最後成功同步")
                // English uses a locale-aware month name; other languages use the shared numeric
                // pattern. With no sync yet, the text depends on whether reminders are on.
                val lastSync = state.lastSync
                    ?.let {
                        val formatter =
                            if (language == AppLanguage.English) {
                                DateTimeFormatter.ofPattern("d MMM uuuu HH:mm", language.locale)
                                    .withZone(ZoneId.of("Asia/Hong_Kong"))
                            } else {
                                reminderSyncFormat
                            }
                        copy.format("{0}（香港時間）", formatter.format(it))
                    }
                    ?: if (state.enabled) "尚未同步" else "開啟提醒後同步"
                WorkspaceMessage(lastSync)
            }
        }
    )
}

/**
 * 0 and 1 use fixed catalog texts; any other count is filled into the template. For example, 7
 * becomes the template with 7.
 */
private fun calendarReminderOffsetLabel(days: Int, copy: AppTextCatalog): String =
    when (days) {
        0 -> copy.translate("當日")
        1 -> copy.translate("提前 1 日")
        else -> copy.format("提前 {0} 日", days)
    }

/**
 * English lists each lead as its own label, larger leads first and same day last, so {0, 1, 7}
 * gives the labels for 7, 1 and 0 joined by commas. Other languages merge the leads into one
 * phrase joined by "、" and then add same day with a translated conjunction. Negative values match
 * neither filter and are dropped. An empty set still yields the reminder template with an empty
 * list.
 */
internal fun calendarReminderDaysLabel(
    days: Set<Int>,
    language: AppLanguage,
    copy: AppTextCatalog,
    isDefault: Boolean
): String {
    val label = if (language == AppLanguage.English) {
        val ordered = days.filter { it > 0 }.sortedDescending() + days.filter { it == 0 }
        copy.format("{0}提醒", ordered.joinToString(", ") { calendarReminderOffsetLabel(it, copy) })
    } else {
        val parts = buildList {
            val leads = days.filter { it > 0 }.sortedDescending()
            if (leads.isNotEmpty()) {
                add(copy.format("提前 {0} 日", leads.joinToString("、")))
            }
            if (days.contains(0)) add(copy.translate("當日"))
        }
        copy.format("{0}提醒", parts.joinToString(copy.translate("及")))
    }
    // English puts a space before the default marker and ends with "."; other languages attach the
    // marker directly and end with a full-width stop.
    return if (isDefault) {
        if (language == AppLanguage.English) {
            "$label ${copy.translate("（預設）")}."
        } else {
            "$label${copy.translate("（預設）")}。"
        }
    } else if (language == AppLanguage.English) "$label." else "$label。"
}

/**
 * Edits one item's lead days as a draft and reports one of three outcomes through onSave: null
 * restores the defaults, an empty set turns the item's reminders off, and a non-empty set is a
 * custom choice. The draft is rebuilt whenever either input set changes, which drops unsaved
 * ticks. A null currentOffsets starts the draft from defaultOffsets.
 */
@Composable
internal fun CalendarReminderOffsetsDialog(
    defaultOffsets: Set<Int>,
    currentOffsets: Set<Int>?,
    onSave: (Set<Int>?) -> Unit,
    onClose: () -> Unit
) {
    val draft = remember(currentOffsets, defaultOffsets) {
        mutableStateOf(currentOffsets ?: defaultOffsets)
    }
    val copy = LocalAppCopy.current
    // Save is disabled for an empty draft, so an empty set can only come from the turn-off button.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(onClick = { onSave(draft.value) }, enabled = draft.value.isNotEmpty(), content = NativeCalendarReminderUiSingletons.saveOffsetsLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = NativeCalendarReminderUiSingletons.cancelOffsetsLabel) },
        title = NativeCalendarReminderUiSingletons.offsetsTitle,
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Only days in nativeReminderOffsetOptions get a checkbox. A draft day outside
                // that list cannot be unticked and is still saved.
                nativeReminderOffsetOptions.forEach { day ->
                    val label = calendarReminderOffsetLabel(day, copy)
                    CalendarCheck(label, draft.value.contains(day), true) { selected ->
                        draft.value = if (selected) draft.value + day else draft.value - day
                    }
                }
                // A null selection falls back to the default offsets.
                TextButton(onClick = { onSave(null) }, content = NativeCalendarReminderUiSingletons.restoreDefaultLabel)
                // Sends an explicit empty set, which is kept separate from null so that off is not
                // read as default.
                TextButton(onClick = { onSave(emptySet()) }, content = NativeCalendarReminderUiSingletons.turnOffItemRemindersLabel)
            }
        }
    )
}

/** A labelled check box; the whole row is one toggle, as the switch row above is. */
@Composable
internal fun CalendarCheck(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // A 48 dp minimum height keeps the touch target usable. The row is the only click handler, and
    // Role.Checkbox gives accessibility services the right control type.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        // The label comes translated already.
        Text(label, localize = false)
    }
}
