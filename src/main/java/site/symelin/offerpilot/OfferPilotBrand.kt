/*
 * Builds the app's brand look in Compose: a light and a dark Material 3 colour scheme made from
 * six private palette colours plus the window colour resource, a launch screen, a wordmark row, a
 * header, an arrow vector and navigation bar item colours. OfferPilotTheme must wrap the other
 * composables, because the wordmark and the navigation colours read MaterialTheme's colour scheme
 * and typography. Outside the theme, those reads would get Material's default values instead.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The six palette colours are visible only in this file, so the two schemes below are the only way
 * the rest of the app gets them.
 */
private val Navy = Color(0xFF1C334B)
private val Slate = Color(0xFF365C7B)
private val Ink = Color(0xFF17212F)
private val Mist = Color(0xFFD9E8F5)
private val Haze = Color(0xFFE9EFF8)
private val Snow = Color(0xFFF5F8FD)

/**
 * Light or dark follows the system, as the window colours in values-night do. Every container is
 * set, so no Material default (purple) tint shows through.
 */
@Composable
internal fun OfferPilotTheme(content: @Composable () -> Unit) {
    // brand_window_background has a night value, so it switches together with the scheme.
    val window = colorResource(R.color.brand_window_background)
    // isSystemInDarkTheme is read during composition, so a system switch recomposes with the other
    // scheme. In dark, the window colour is both background and surfaceContainerLowest, so the
    // lowest container sits flush with the window; in light, the lowest container is plain white
    // instead.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = Mist, onPrimary = Navy, primaryContainer = Slate, onPrimaryContainer = Snow,
            secondary = Mist, onSecondary = Navy, secondaryContainer = Navy, onSecondaryContainer = Mist,
            background = window, onBackground = Snow, surface = Ink, onSurface = Snow,
            surfaceVariant = Navy, onSurfaceVariant = Mist, outline = Slate, outlineVariant = Navy,
            inverseSurface = Snow, inverseOnSurface = Ink,
            surfaceContainerLowest = window, surfaceContainerLow = Ink, surfaceContainer = Ink,
            surfaceContainerHigh = Navy, surfaceContainerHighest = Slate,
        )
    } else {
        // Light primary is read from the brand_mark colour resource, not from the private palette.
        lightColorScheme(
            primary = colorResource(R.color.brand_mark), onPrimary = Color.White,
            primaryContainer = Mist, onPrimaryContainer = Navy,
            secondary = Slate, onSecondary = Color.White, secondaryContainer = Haze, onSecondaryContainer = Navy,
            background = window, onBackground = Ink, surface = Color(0xFFFCFDFF), onSurface = Ink,
            surfaceVariant = Haze, onSurfaceVariant = Slate, outline = Slate, outlineVariant = Mist,
            inverseSurface = Ink, inverseOnSurface = Snow,
            surfaceContainerLowest = Color.White, surfaceContainerLow = Color(0xFFFCFDFF), surfaceContainer = Snow,
            surfaceContainerHigh = Haze, surfaceContainerHighest = Mist,
        )
    }
    // Only the colour scheme is replaced; typography and shapes stay Material's defaults.
    MaterialTheme(colorScheme = colors, content = content)
}

/**
 * Shown while the session is restored. It repeats the starting window (the splash bitmap, nodpi,
 * centred at its own pixel size on the window colour), so the hand-over does not jump.
 */
@Composable
internal fun BrandLaunchScreen() {
    Box(
        Modifier.fillMaxSize().background(colorResource(R.color.brand_window_background)),
        contentAlignment = Alignment.Center,
    ) {
        // No size modifier is set, so the painter draws the bitmap at its intrinsic size,
        // unscaled.
        Image(painterResource(R.drawable.ic_offerpilot_splash), contentDescription = stringResource(R.string.app_name))
    }
}

/** compact is the size for a header row, where the wordmark shares the width with a title. */
@Composable
internal fun BrandWordmark(modifier: Modifier = Modifier, compact: Boolean = false) {
    // compact changes three things together: the gap goes from 10 to 8 dp, the mark from 40 to 28
    // dp, and the text style from headlineSmall to titleMedium.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name beside it is what screen readers announce.
        Image(
            painterResource(R.drawable.ic_offerpilot_mark),
            contentDescription = null,
            modifier = Modifier.size(if (compact) 28.dp else 40.dp),
        )
        // maxLines = 1 with an ellipsis keeps the row one line high when a title leaves it little
        // width.
        Text(
            stringResource(R.string.brand_wordmark),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall,
            localize = false,
        )
    }
}

@Composable
internal fun AdmissionsBrandHeader(modifier: Modifier = Modifier) {
    // The header fills the width it is given, and the stored content lambda runs in the
    // BoxWithConstraints scope, where it can read the available width.
    BoxWithConstraints(modifier.fillMaxWidth(), content = OfferPilotBrandSingletons.brandHeaderContent)
}

/** The mark's arrow as a vector, for icon slots that tint it with the content colour. */
internal val OfferPilotMarkIcon: ImageVector =
    ImageVector.Builder("OfferPilotMark", 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black)) {
            // The path is traced in the 24 by 24 viewport starting at the tip (12, 2.25), which is
            // centred on x = 12.
            moveTo(12f, 2.25f)
            // Right foot; it sits 8.6 units right of the centre line.
            lineTo(20.6f, 21f)
            // The path steps back up the centre line to y = 16.6, which cuts a notch 4.4 units
            // deep into the base.
            lineTo(12f, 16.6f)
            // Left foot, mirroring the right one at 12 − 8.6 = 3.4.
            lineTo(3.4f, 21f)
            // Closing returns to the tip. The black fill only marks the shape, because icon slots
            // apply their own tint.
            close()
        }
        .build()

/**
 * The selected item shows an onPrimaryContainer icon on a primaryContainer indicator with a
 * primary-coloured label, and unselected icons and labels both use onSurfaceVariant. The call must
 * run inside OfferPilotTheme, since it reads MaterialTheme's colour scheme.
 */
@Composable
internal fun offerPilotNavigationItemColors(): NavigationBarItemColors =
    NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = MaterialTheme.colorScheme.primaryContainer,
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
