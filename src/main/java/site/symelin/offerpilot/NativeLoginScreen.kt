/*
 * Draws a sign-in screen whose content is driven by the state of a NativeAuth object, and which
 * sends every user action back to it. While a saved login is being restored it shows progress. If
 * the restore fails it shows the error and a recovery button. Otherwise it shows the code and
 * captcha form, and the captcha is only requested once restore has finished without an error.
 * Submitting, refreshing the captcha and forgetting the saved login all go through NativeAuth
 * methods, with forgetting first confirmed in a dialog.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeLoginScreen(
    auth: NativeAuth,
    onBack: () -> Unit,
    onBuyCode: () -> Unit,
) {
    // Controls whether the forget-login confirmation dialog is visible. It is kept only for this
    // composition.
    var showDialog by remember { mutableStateOf(false) }
    // Keyed on restoring and restoreError, so the effect runs again whenever either changes. For
    // example, a retry that moves restoring from true to false with no error calls ensureCaptcha,
    // while a failed restore skips it.
    LaunchedEffect(auth, auth.restoring, auth.restoreError) {
        if (!auth.restoring && auth.restoreError == null) auth.ensureCaptcha()
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.safeDrawingPadding()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 8.dp), Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }; Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The composition local's value is passed straight to IconButton as its click
                // handler.
                val openLanguagePicker = LocalOpenLanguagePicker.current
                IconButton(openLanguagePicker) { Icon(Icons.Default.Language, stringResource(R.string.language_accessibility)) }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            WorkspacePage {
                PageIntro(stringResource(R.string.native_auth_title), stringResource(R.string.native_auth_subtitle))
                // Picks exactly one of three states: progress while restoring, the error card if
                // restore failed, or the login form. On the error card, the
                // native_auth_storage_clear error makes the button call forgetSavedLogin; any
                // other error calls restore again.
                if (auth.restoring) WorkspaceCard { AuthProgress(R.string.native_auth_restoring) } else if (auth.restoreError != null) WorkspaceCard { auth.restoreError?.let { AuthMessage(it, true) }; Button({ if (auth.restoreError==R.string.native_auth_storage_clear) auth.forgetSavedLogin() else auth.restore() }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Icon(Icons.Default.Refresh, null, Modifier.padding(end = 8.dp)); Text(stringResource(R.string.native_auth_retry)) } } else LoginForm(auth)
                // These links are hidden while restoring. Forget appears only when a saved code
                // exists and is disabled during a submit.
                if (!auth.restoring) Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (auth.hasSavedCode) TextButton({ showDialog = true }, enabled = !auth.submitting) { Text(stringResource(R.string.native_auth_forget)) }
                    TextButton(onBuyCode) { Text(stringResource(R.string.open_purchase)) }
                }
            }
        }
    }
    // Dismissing the dialog or pressing cancel only hides it. Confirming hides it and then calls
    // forgetSavedLogin.
    if (showDialog) AlertDialog({ showDialog = false }, title = { Text(stringResource(R.string.native_auth_forget_title)) }, text = { Text(stringResource(R.string.native_auth_forget_message)) }, confirmButton = { TextButton({ showDialog = false; auth.forgetSavedLogin() }) { Text(stringResource(R.string.native_auth_forget_confirm)) } }, dismissButton = { TextButton({ showDialog = false }) { Text(stringResource(R.string.cancel)) } })
}

@Composable
private fun LoginForm(auth: NativeAuth) {
    // Controls whether the code is shown in plain text. submit sets it back to false, so the code
    // is masked again after each attempt.
    var revealed by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // The Done key and the button both go through this canSubmit check. Clearing focus before
    // calling auth.submit dismisses the keyboard.
    fun submit() { if (auth.canSubmit) { focus.clearFocus(); revealed = false; auth.submit() } }
    WorkspaceCard {
        // The code is masked with PasswordVisualTransformation unless revealed. The toggle has a
        // short visible label and a separate spoken description. The Next action moves focus on to
        // the captcha field.
        OutlinedTextField(auth.codeInput, auth::setCode, Modifier.fillMaxWidth(), enabled = !auth.submitting, label = { Text(stringResource(R.string.native_auth_code)) }, trailingIcon = { val toggleLabel = stringResource(if (revealed) R.string.native_auth_code_hide else R.string.native_auth_code_show); val description = stringResource(if (revealed) R.string.native_auth_code_hide_description else R.string.native_auth_code_show_description); TextButton({ revealed = !revealed }, Modifier.semantics { contentDescription = description }) { Text(toggleLabel) } }, visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next), singleLine = true)
        CaptchaImage(auth)
        // Stays disabled until a captcha image exists, so nothing can be typed before one loads.
        // The Done key triggers submit.
        OutlinedTextField(auth.captchaInput, auth::setCaptcha, Modifier.fillMaxWidth(), enabled = !auth.submitting && auth.captchaImage != null, label = { Text(stringResource(R.string.native_auth_captcha)) }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { submit() }), singleLine = true)
        AuthMessage(R.string.native_auth_activation)
        // loginError and storageNotice are independent, so both can be shown at the same time.
        auth.loginError?.let { AuthMessage(it, true) }; auth.storageNotice?.let { AuthMessage(it, true) }
        // The label changes to the confirming text while submitting. Whether the button is enabled
        // follows canSubmit.
        Button({ submit() }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = auth.canSubmit) { Text(stringResource(if (auth.submitting) R.string.native_auth_confirming else R.string.native_auth_login)) }
        AuthMessage(R.string.native_auth_remember)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CaptchaImage(auth: NativeAuth) {
    // The image is read once so that the null checks and the drawing below use the same value.
    val image = auth.captchaImage
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (auth.loadingCaptcha) AuthProgress(R.string.native_auth_captcha_loading)
        // captchaError is shown only when nothing is loading and there is no image. Once an image
        // exists, any leftover error stays hidden.
        if (!auth.loadingCaptcha && image == null) auth.captchaError?.let { AuthMessage(it, true) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // remember(image) converts the bitmap only when the image instance changes, not on
            // every recomposition. The image is drawn at most 152dp wide and 48dp tall, scaled to
            // fit.
            if (image != null) Image(remember(image) { image.asImageBitmap() }, stringResource(R.string.native_auth_captcha_image), Modifier.widthIn(max = 152.dp).fillMaxWidth().height(48.dp), contentScale = ContentScale.Fit)
            // Disabled during a submit or captcha load. With no image the button reads as retry;
            // with an image it reads as refresh.
            TextButton(auth::refreshCaptcha, enabled = !auth.submitting && !auth.loadingCaptcha) { Text(stringResource(if (image == null) R.string.native_auth_captcha_retry else R.string.native_auth_captcha_refresh)) }
        }
    }
}

/**
 * Shows an indeterminate bar with a message below it, given as a string resource id.
 */
@Composable internal fun AuthProgress(message: Int) { LinearProgressIndicator(Modifier.fillMaxWidth()); AuthMessage(message) }
/**
 * Error text gets a polite live region so screen readers announce it when it appears. Errors use
 * the error color and other messages use onSurfaceVariant.
 */
@Composable private fun AuthMessage(message: Int, isError: Boolean = false) { Text(stringResource(message), if (isError) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
