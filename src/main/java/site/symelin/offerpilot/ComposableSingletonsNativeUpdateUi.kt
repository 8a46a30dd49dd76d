/*
 * Holds reusable composable lambdas for the native update UI: a brand wordmark, the
 * update-available title, and labels for the recheck and later actions, each showing its string
 * resource.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object NativeUpdateUiSingletons {
  public val wordmark: @Composable () -> Unit = @Composable { BrandWordmark() }

  public val updateAvailableTitle: @Composable () -> Unit = @Composable { Text(text =
      stringResource(R.string.android_update_available)) }

  /**
   * The RowScope receiver lets this lambda serve directly as row-scoped slot content, such as a
   * button label; the title lambda has no receiver.
   */
  public val recheckLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = stringResource(R.string.android_update_recheck)) }

  public val laterLabel: @Composable RowScope.() -> Unit = @Composable { Text(text =
      stringResource(R.string.android_update_later)) }
}
