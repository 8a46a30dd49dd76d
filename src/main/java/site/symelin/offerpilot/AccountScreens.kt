/*
 * Builds the account tab in Compose in two forms: a guest page that invites sign-in, and a
 * signed-in page that shows the entry year, whether a login code is saved, and the reminder
 * status. Both pages put their content in WorkspacePage and build it from the same private pieces:
 * a gradient AccountBanner, AccountActions cards holding clickable AccountAction rows split by
 * AccountActionDivider, and AccountLanguageAction, which reads its callback and the current
 * language from composition locals. Each page owns only one rememberSaveable flag, which opens a
 * confirmation AlertDialog. The real clearing or sign-out is left to the caller's lambda or to
 * NativeAuth.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fills the banner and is also the login button's content color, so the button looks like an
 * inverted patch of the banner.
 */
private val AccountBlue = Color(0xFF1C334B)
/**
 * Text and icon color on the banner, reused as the login button's fill.
 */
private val AccountBannerText = Color(0xFFF5F8FD)

/**
 * Signed-out account page. Every action leaves through the callbacks, and the screen keeps only
 * the flag for the clear-confirmation dialog.
 */
@Composable
fun GuestAccountScreen(
    hasChoices: Boolean,
    openLogin: () -> Unit,
    openPurchase: () -> Unit,
    clearChoices: () -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation or
    // process recreation.
    var showConfirm by rememberSaveable { mutableStateOf(false) }
    WorkspacePage {
        WorkspaceHeading(stringResource(R.string.tab_profile))
        AccountBanner(
            status = stringResource(R.string.guest),
            title = "接續你的升學規劃",
            detail = "登入後可查看個人志願、日程和報告。",
            action = {
                Button(
                    onClick = openLogin,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AccountBannerText,
                        contentColor = AccountBlue,
                    ),
                ) { Text("登入") }
            },
        )

        AccountActions {
            AccountAction(
                title = stringResource(R.string.open_purchase),
                icon = R.drawable.ic_school,
                onClick = openPurchase,
            )
            AccountActionDivider()
            AccountLanguageAction()
        }

        // The clear row appears only when there is something to clear, so an empty list never
        // offers a clear action.
        if (hasChoices) {
            AccountActions {
                AccountAction(
                    title = stringResource(R.string.open_clear),
                    icon = R.drawable.ic_trash,
                    onClick = { showConfirm = true },
                    supporting = stringResource(R.string.profile_subtitle),
                )
            }
        }
    }
    // hasChoices is checked again here, so the dialog disappears if the choices become empty while
    // it is open. showConfirm is not reset in that case, so the dialog shows again if hasChoices
    // turns true while the flag is still set.
    if (showConfirm && hasChoices) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = { showConfirm = false; clearChoices() }) { Text(stringResource(R.string.clear)) }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.clear_title)) },
            text = { Text(stringResource(R.string.clear_message)) },
        )
    }
}

/**
 * Signed-in account page. It reads login and reminder state from its parameters and passes
 * navigation back to the caller. Only the sign-out confirmation flag is local.
 */
@Composable
internal fun NativeAccountPage(
    auth: NativeAuth,
    year: String,
    reminders: NativeReminderState,
    onPurchase: () -> Unit,
    openReport: () -> Unit,
    openReminders: () -> Unit,
) {
    var showDialog by rememberSaveable { mutableStateOf(false) }
    WorkspacePage {
        AccountBanner(
            status = "已登入",
            title = "$year 入學年度",
            detail = if (auth.hasSavedCode) "本機已記住登入碼" else "本機未儲存登入碼",
        )
        // storageNotice holds a string resource id. Nothing is drawn when it is null, and
        // otherwise the message appears under the banner in the theme's error color.
        auth.storageNotice?.let {
            Text(
                text = stringResource(it),
                color = MaterialTheme.colorScheme.error,
            )
        }

        AccountActions {
            AccountAction(
                title = "查看我的報告",
                icon = R.drawable.ic_choices,
                onClick = openReport,
                supporting = "查閱及下載升學規劃報告",
            )
            AccountActionDivider()
            AccountAction(
                title = "App 提醒",
                icon = R.drawable.ic_calendar,
                onClick = openReminders,
                supporting = when {
                    !reminders.loaded || reminders.storageError -> "查看或設定日程提醒"
                    !reminders.enabled -> "未開啟"
                    !reminders.permissionGranted -> "需要允許 Android 通知"
                    else -> "已開啟"
                },
            )
            AccountActionDivider()
            AccountAction(
                title = stringResource(R.string.open_purchase),
                icon = R.drawable.ic_school,
                onClick = onPurchase,
            )
            AccountActionDivider()
            AccountLanguageAction()
        }

        // Sign-out goes through a confirmation dialog rather than calling auth directly, so one
        // tap cannot end the session.
        TextButton(
            onClick = { showDialog = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            Text("登出")
        }
    }
    // The confirm button calls auth::signOut without clearing showDialog. The dialog therefore
    // stays up unless signing out takes this page out of composition.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = auth::signOut) { Text("登出") } },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("取消") } },
            title = { Text("確認登出？") },
            text = { Text("登出後需要重新登入。") },
        )
    }
}

/**
 * Shared language row used by both pages, so language switching looks and works the same whether
 * or not the user is signed in.
 */
@Composable
private fun AccountLanguageAction() {
    val languageTitle = stringResource(R.string.language_title)
    // Both values come from composition locals, so an ancestor has to provide them for this row to
    // work.
    val openLanguagePicker = LocalOpenLanguagePicker.current
    val currentLanguage = LocalAppLanguage.current
    // The language name is shown as given, with translateSupporting = false, so it is not changed along with
    // the app's other text.
    AccountAction(
        title = languageTitle,
        icon = R.drawable.ic_language,
        onClick = openLanguagePicker,
        supporting = currentLanguage.displayName,
        translateSupporting = false,
    )
}

/**
 * Gradient header card. The action slot is optional and is placed under the icon-and-text row only
 * when it is passed.
 */
@Composable
private fun AccountBanner(
    status: String,
    title: String,
    detail: String,
    action: (@Composable () -> Unit)? = null,
) {
    // Surface clips its content to the rounded shape, which is why the gradient painted on the
    // inner Column gets the 22 dp corners.
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = AccountBlue,
        contentColor = AccountBannerText,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(listOf(AccountBlue, Color(0xFF365C7B))),
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A 50 dp circle in translucent white behind the profile icon. The icon has no
                // content description because the texts beside it carry the meaning.
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(Color.White.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_profile),
                        contentDescription = null,
                        modifier = Modifier.size(25.dp),
                        tint = AccountBannerText,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = status,
                        color = Color(0xFFD9E8F5),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Marked as a heading so screen readers can jump to the banner title.
                    Text(
                        text = title,
                        modifier = Modifier.semantics { heading() },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = detail,
                        color = Color(0xFFD9E8F5),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Invoked inside the spaced Column, so a given action gets the same 14 dp gap below
            // the row.
            action?.invoke()
        }
    }
}

/**
 * Bordered card for a group of rows. The Column adds no spacing, so the rows sit flush and the
 * dividers alone separate them.
 */
@Composable
private fun AccountActions(content: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column { content() }
    }
}

/**
 * A single clickable row. The whole row, padding included, is the touch target, with Role.Button
 * for accessibility and a minimum height of 65 dp. translateSupporting is passed on as the
 * localize argument of the project's Text.
 */
@Composable
private fun AccountAction(
    title: String,
    icon: Int,
    onClick: () -> Unit,
    supporting: String? = null,
    translateSupporting: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 65.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 38 dp rounded tile that holds the row icon in the theme's secondary-container colors.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(colors.secondaryContainer, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.onSecondaryContainer,
            )
        }
        // weight(1f) lets the text take up all the remaining width, which pushes the chevron to
        // the far end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The second line is added only when supporting is non-null, so rows without it stay
            // at their single-line height (still at least 65 dp).
            supporting?.let {
                Text(
                    text = it,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    localize = translateSupporting,
                )
            }
        }
        // A decorative chevron with no content description, so screen readers read only the row
        // text.
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onSurfaceVariant,
        )
    }
}

@Composable
private fun AccountActionDivider() {
    // The 63 dp start inset lies close to the 64 dp where AccountAction's text begins (14 padding
    // + 38 tile + 12 spacing). The line therefore runs under the text and not under the icon
    // tiles.
    HorizontalDivider(
        modifier = Modifier.padding(start = 63.dp, end = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
