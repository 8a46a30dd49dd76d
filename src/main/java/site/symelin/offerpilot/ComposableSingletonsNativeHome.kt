package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Singleton composable lambdas used by NativeHome.kt.
 */
// Named apart from the ComposableSingletons$NativeHomeKt class the compiler makes for NativeHome.kt.
internal object NativeHomeSingletons {
  /**
   * The chevron is fixed at 17.dp rather than Icon's default size. With a null description, screen
   * readers skip it and read only the text.
   */
  internal val viewCalendarLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u67E5\u770B\u65E5\u66C6")
        Icon(painterResource(R.drawable.ic_chevron_right), null, Modifier.size(17.dp))
        }


  internal val reloadTasksLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u91CD\u65B0\u8F09\u5165\u5F85\u8FA6")}

}
