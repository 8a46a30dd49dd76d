/*
 * Shows the update prompt for the state held by NativeUpdateController and runs the automatic
 * install and confirmation steps from it. A LaunchedEffect keyed on visibility, task blocking,
 * release version, required flag and stage starts those steps when the app is in the foreground
 * and free. The stage then picks one action label and callback, which both layouts share. A
 * required update shows a full-screen dialog that back press and outside taps cannot close. An
 * optional update shows an AlertDialog, and dismissing it defers the update.
 */
package site.symelin.offerpilot

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/** Owns optional upgrade, forced gate, live progress, Android confirmation, and recovery. */
@Composable
internal fun NativeUpdateUi(
    updates: NativeUpdateController,
    foreground: Boolean,
    blockedByCurrentTask: Boolean,
    openSettings: (Intent) -> Unit,
    openConfirmation: (Intent) -> Unit,
) {
    // A null state returns before the effect is registered, so nothing is shown and nothing runs
    // automatically.
    val state = updates.state ?: return
    // The effect outlives individual recompositions, so it reads the newest openConfirmation
    // through this holder instead of capturing the lambda from its first run.
    val currentOpenConfirmation = rememberUpdatedState(openConfirmation)
    // A change to any key cancels and restarts the effect. For example, if the app leaves the
    // foreground during the 4-second wait for an optional Ready update, the restarted effect sees
    // foreground false and returns, so install is never called.
    LaunchedEffect(foreground, blockedByCurrentTask, state.release.versionCode, state.required, state.stage) {
        if (!foreground || blockedByCurrentTask) return@LaunchedEffect
        when (state.stage) {
            AndroidUpdateStage.Ready -> {
                // Optional upgrades wait briefly before installing; required
                // upgrades install immediately.
                if (!state.required) delay(4_000L)
                updates.install()
            }
            // The Confirmation stage opens the system confirmation on its own, using the newest
            // callback.
            AndroidUpdateStage.Confirmation -> updates.openConfirmation(currentOpenConfirmation.value)
            else -> Unit
        }
    }
    // The effect above is registered even while blocked, so clearing blockedByCurrentTask re-keys
    // it and the automatic steps resume. Only the dialogs are suppressed here.
    if (blockedByCurrentTask) return

    // These stages show the progress bar and offer no primary button.
    val busy = state.stage in setOf(
        AndroidUpdateStage.Checking,
        AndroidUpdateStage.Downloading,
        AndroidUpdateStage.Installing,
    )
    // Declared without initial values; each branch of the when below assigns both.
    val actionLabel: Int?
    val action: () -> Unit
    when (state.stage) {
        AndroidUpdateStage.Failed -> {
            actionLabel = R.string.android_update_recheck
            // Remembering on updates keeps the same callback instance across recompositions of the
            // same controller.
            action = remember(updates) { updates::recheck }
        }
        AndroidUpdateStage.Permission -> {
            actionLabel = R.string.android_update_open_settings
            // openSettings is also a key, so a new settings callback from the caller replaces the
            // captured one.
            action = remember(updates, openSettings) { { updates.requestSettings(openSettings) } }
        }
        AndroidUpdateStage.Ready -> {
            actionLabel = R.string.android_update_install
            action = remember(updates) { updates::install }
        }
        AndroidUpdateStage.Confirmation -> {
            // Unlike the effect, this button captures openConfirmation directly and relies on the
            // remember key to refresh it.
            actionLabel = R.string.android_update_install; action = remember(updates, openConfirmation) { { updates.openConfirmation(openConfirmation) } }
        }
        else -> {
            actionLabel = null
            // With no action label, no primary button is drawn; the empty lambda only fills the
            // non-null type.
            action = remember { {} }
        }
    }

    // This stage body is placed inside both the required screen and the optional AlertDialog.
    val content = @Composable {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.android_update_version, state.release.versionName))
            // This when has no else, so as an expression it must name every AndroidUpdateStage
            // value to compile.
            val description = stringResource(
                when (state.stage) {
                    AndroidUpdateStage.Ready -> R.string.android_update_ready
                    AndroidUpdateStage.Permission -> R.string.android_update_permission
                    AndroidUpdateStage.Confirmation -> R.string.android_update_confirm
                    AndroidUpdateStage.Failed -> R.string.android_update_try_again
                    AndroidUpdateStage.Checking -> R.string.android_update_checking
                    AndroidUpdateStage.Downloading -> R.string.android_update_downloading
                    AndroidUpdateStage.Installing -> R.string.android_update_installing
                },
            )
            // A polite live region lets screen readers announce each stage change without
            // interrupting current speech.
            Text(
                description,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // issue holds a string resource id and is shown only when present.
            state.issue?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // onDismissRequest does nothing and both dismiss flags are off, so a required update can only
    // move forward.
    if (state.required) {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = colorResource(R.color.brand_window_background),
                contentColor = MaterialTheme.colorScheme.onBackground,
            ) {
                // decorFitsSystemWindows is false, so the dialog draws behind the system bars;
                // safeDrawingPadding keeps the content clear of them.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Width is capped at 410 dp, and the column scrolls so the buttons stay
                    // reachable on short screens.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 410.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        BrandWordmark()
                        Text(
                            text = stringResource(R.string.android_update_required),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        content()
                        if (actionLabel != null) {
                            Button(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(stringResource(actionLabel)) }
                        }
                        // An extra re-check button appears unless the primary action already
                        // re-checks, which happens only in Failed. In Downloading, for example,
                        // actionLabel is null, so this is the only button.
                        if (actionLabel != R.string.android_update_recheck) TextButton(onClick = updates::recheck, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(stringResource(R.string.native_auth_retry)) }
                    }
                }
            }
        }
    } else {
        // Tapping outside, pressing back and pressing Later all call defer, and the title slot is
        // left empty.
        AlertDialog(
            onDismissRequest = updates::defer,
            icon = { Icon(imageVector = OfferPilotMarkIcon, contentDescription = null) },
            title = {},
            text = content,
            confirmButton = { actionLabel?.let { TextButton(onClick = action) { Text(stringResource(it)) } } },
            dismissButton = { TextButton(onClick = updates::defer) { Text(stringResource(R.string.android_update_later)) } },
        )
    }
}
