/*
 * Holds one reusable header lambda that runs inside a BoxWithConstraints, reading the box's
 * maxWidth and the current font scale. From these it picks either the full wordmark or a compact
 * mark-and-name column, then places the home title end-aligned beside it in the same row.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object OfferPilotBrandSingletons {
  public val brandHeaderContent: @Composable BoxWithConstraintsScope.() -> Unit = @Composable {
    // The full wordmark is shown only when the row is wide enough at the current font scale.
    val wide = maxWidth >= 272.dp * LocalDensity.current.fontScale
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The threshold grows with font scale: at fontScale 1.3 it is 353.6dp, so a 320dp-wide box
      // takes the compact branch.
      if (wide) {
        // Weights 0.9 and 1.1 split the row's free width 45/55 between wordmark and title.
        BrandWordmark(Modifier.weight(0.9f), true)
      } else {
        val appName = stringResource(R.string.app_name)
        // Clearing the children's semantics lets screen readers announce the mark and brand name
        // once, as the app name.
        Column(
          modifier = Modifier.clearAndSetSemantics { contentDescription = appName },
          verticalArrangement = Arrangement.spacedBy(3.dp),
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          Image(painter = painterResource(R.drawable.ic_offerpilot_mark),
              contentDescription = null, modifier = Modifier.size(28.dp))
          Text(text = stringResource(R.string.brand_name),
              style = MaterialTheme.typography.labelMedium)
        }
      }
      // In the compact branch this is the only weighted child, so it takes all width the column
      // leaves.
      Text(text = stringResource(R.string.home_title), modifier =
          Modifier.weight(1.1f), color =
          MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.End, style = MaterialTheme.typography.titleSmall)
    }
  }
}
