package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * Singleton composable lambdas used by NativeCourseComponents.kt.
 */
// Named without the "$" the Compose compiler gives its own class for NativeCourseComponents.kt, which it would clash with.
internal object NativeCourseComponentsSingletons {
  internal val clearFiltersLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u6E05\u9664\u7BE9\u9078")}


  internal val applyFiltersLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u5957\u7528\u7BE9\u9078")}


  /**
   * Text and chevron are laid out side by side in the RowScope. The null content description makes
   * the icon decorative, so only the text is announced.
   */
  internal val courseDetailsLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u67E5\u770B\u8AB2\u7A0B\u8A73\u60C5")
        Icon(painterResource(R.drawable.ic_chevron_right), null)}

}
