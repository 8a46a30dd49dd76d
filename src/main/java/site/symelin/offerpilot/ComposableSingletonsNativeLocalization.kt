/*
 * Holds two composable lambdas for the language screen: a close label shaped for a button's
 * row-scoped content slot, and a plain title label.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val closeButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.language_close))
}

internal val titleText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.language_title))
}
