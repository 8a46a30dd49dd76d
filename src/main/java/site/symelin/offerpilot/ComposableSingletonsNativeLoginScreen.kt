/*
 * Stores the login screen's fixed composable fragments as top-level lambdas, so each is built once
 * and shared rather than rewritten at every call site. Each label's receiver type matches where it
 * goes: row-scoped for button content, column-scoped for the restoring progress, and no receiver
 * for titles, messages and field labels.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

// Text below resolves to this package's localized Text, not material3's.

internal val languageIcon: @Composable (() -> Unit) = {
    Icon(painterResource(R.drawable.ic_language), stringResource(R.string.language_accessibility))
}

/**
 * AuthProgress receives only the string resource id, and the ColumnScope receiver lets this lambda
 * be passed wherever a column-scoped content slot is expected.
 */
internal val restoringProgress: @Composable (ColumnScope.() -> Unit) = {
    AuthProgress(R.string.native_auth_restoring)
}

internal val retryButtonText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.native_auth_retry))
}

internal val forgetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.native_auth_forget))
}

internal val openPurchaseText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.open_purchase))
}

internal val forgetConfirmText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.native_auth_forget_confirm))
}

internal val cancelText: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.cancel))
}

internal val forgetTitleText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.native_auth_forget_title))
}

internal val forgetMessageText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.native_auth_forget_message))
}

internal val authCodeText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.native_auth_code))
}

internal val captchaText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.native_auth_captcha))
}
