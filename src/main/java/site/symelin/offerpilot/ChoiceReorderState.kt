package site.symelin.offerpilot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

// Holds the current layout coordinates of each tracked row, keyed by row key.
internal class ChoiceReorderState {
    // A plain map rather than snapshot state: writes here trigger no
    // recomposition.
    internal val headers = mutableMapOf<String, LayoutCoordinates>()

    // The drag in progress, or null when nothing is being dragged.
    internal var drag: ChoiceDrag? by mutableStateOf(null)

    val inProgress: Boolean
        get() = drag != null

    // Tracks a row's on-screen coordinates. Dropped from the map when the row
    // leaves composition.
    @Composable
    fun header(key: String): Modifier {
        // Keyed on the row key, so a changed key disposes the effect and removes the old entry.
        DisposableEffect(key) {
            onDispose { headers.remove(key) }
        }
        // Rewritten on every layout pass, so the map holds the latest coordinates.
        return Modifier.onGloballyPositioned { headers[key] = it }
    }
}
