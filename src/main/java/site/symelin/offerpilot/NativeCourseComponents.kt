/*
 * Shared Compose building blocks for course screens: a responsive grid and a centered detail list
 * that host caller-supplied lazy content, a bottom-sheet frame for filters with reset and apply
 * actions, a compact card that lays out course facts, and helpers for numeric JSON fields. The
 * grid works out a wide flag from available width and font scale and hands it to its content
 * lambda, so callers can shape their items by the same decision the grid used for its column
 * count. Card facts all render through the private CourseFact helper. courseNumber reads a JSON
 * value into a BigDecimal, and courseNumberText turns one into display text.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

@Composable
internal fun NativeCourseGrid(
    state: LazyGridState,
    content: LazyGridScope.(wide: Boolean) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Both conditions must hold: at 800dp with font scale 1.2 the grid gets two columns capped
        // at 1056dp, but at font scale 1.5 it falls back to one column capped at 640dp.
        val wide = maxWidth >= 760.dp && LocalDensity.current.fontScale <= 1.3f
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (wide) 2 else 1),
            modifier = Modifier.widthIn(max = if (wide) 1056.dp else 640.dp).fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) { content(wide) }
    }
}

/**
 * maxLineSpan is 2 in the wide grid and 1 otherwise, so a header always takes a full row in either
 * layout.
 */
internal fun LazyGridScope.courseHeader(key: String, content: @Composable () -> Unit) = item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }

@Composable
internal fun NativeCourseDetailList(state: LazyListState, content: LazyListScope.() -> Unit) = Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
    LazyColumn(
        Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        state = state,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NativeCourseFilterSheet(
    title: String,
    onDismiss: () -> Unit,
    onReset: () -> Unit,
    onApply: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MaterialTheme.colorScheme.surface) {
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 12.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
        // weight with fill = false lets the caller's controls take only the height they need, yet
        // shrink and scroll when the sheet runs out of room, which keeps the title and the buttons
        // in view.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(vertical = 12.dp), verticalArrangement = spacedBy(12.dp), content = content)
        HorizontalDivider()
        // FlowRow moves the buttons onto another line when they do not fit, for example at large
        // font sizes, and keeps them aligned to the end.
        FlowRow(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = spacedBy(8.dp, Alignment.End)) {
            TextButton(onReset) { Text(localized("Reset", "重設", "重置")) }
            Button(onApply) { Text(localized("Apply", "套用", "應用")) }
        }
    }
}

@Composable
internal fun CompactCourseCard(
    title: String,
    metadata: String,
    badge: String = "",
    requirement: NativeCourseFact,
    score: NativeCourseFact? = null,
    history: NativeCourseFact? = null,
    onDetails: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = colors.surface, border = BorderStroke(1.dp, colors.outlineVariant)) {
        Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 4.dp)) {
            // The row is left out when badge and metadata are both blank, so no empty gap sits
            // above the title.
            if (badge.isNotBlank() || metadata.isNotBlank()) FlowRow(horizontalArrangement = spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                if (badge.isNotBlank()) Surface(shape = RoundedCornerShape(8.dp), color = colors.primaryContainer, contentColor = colors.onPrimaryContainer) {
                    Text(badge, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), style = MaterialTheme.typography.labelMedium)
                }
                if (metadata.isNotBlank()) Text(metadata, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 5.dp, bottom = 9.dp).semantics { heading() })
            CourseFact(requirement)
            // The shaded panel appears only if at least one of score or history is given.
            if (score != null || history != null) Surface(Modifier.fillMaxWidth().padding(top = 9.dp), shape = RoundedCornerShape(10.dp), color = colors.surfaceContainer) {
                BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
                    // English text needs more room: at 300dp the facts stack in English but sit
                    // side by side in other languages, as long as font scale is 1.15 or less.
                    val wide = maxWidth >= (if (LocalAppLanguage.current == AppLanguage.English) 330.dp else 246.dp) && LocalDensity.current.fontScale <= 1.15f
                    // Side by side is used only when both facts exist; with 290dp left after the
                    // 10dp gap, score gets about 135dp and history about 155dp from the 1 to 1.15
                    // weights.
                    if (wide && score != null && history != null) Row(horizontalArrangement = spacedBy(10.dp)) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { CourseFact(score) }
                        Box(Modifier.weight(1.15f), contentAlignment = Alignment.TopStart) { CourseFact(history) }
                    } else Column(verticalArrangement = spacedBy(7.dp)) {
                        if (score != null) CourseFact(score)
                        if (history != null) CourseFact(history)
                    }
                }
            }
            TextButton(onDetails, Modifier.align(Alignment.End)) { Text(localized("Open full details", "查看完整資料", "查看完整资料")) }
        }
    }
}

@Composable
private fun CourseFact(fact: NativeCourseFact) = Column(verticalArrangement = spacedBy(2.dp)) {
    Text(fact.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Text(fact.value, style = MaterialTheme.typography.titleSmall)
    // The note line is rendered only when it has visible text, so facts without a note stay two
    // lines tall.
    if (fact.note.isNotBlank()) Text(fact.note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Only values that are JSON numbers count; a missing key, a string such as "12", or a NaN double
 * whose text cannot be parsed all give null, while exponent text such as 1.0E-7 still parses.
 */
internal fun JSONObject.courseNumber(key: String): BigDecimal? = (opt(key) as? Number)?.toString()?.toBigDecimalOrNull()
/**
 * Rounds to at most six decimals and drops trailing zeros: 1.2345675 becomes 1.234568, 2.5000004
 * becomes 2.5, and 100 stays "100" because toPlainString avoids the 1E+2 form.
 */
internal fun BigDecimal.courseNumberText(): String = setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
