package site.symelin.offerpilot

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The shared page kit. Texts go through the project's Text, so the Traditional Chinese source
// literals callers pass are translated through the catalog.

/** Pages and lists share one width cap, padding and rhythm, so screens line up on wide displays. */
private val PageWidth = 680.dp
private val PagePadding = 20.dp
private val PageSpacing = 16.dp

@Composable
internal fun WorkspacePage(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = PageWidth)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(PagePadding),
            verticalArrangement = Arrangement.spacedBy(PageSpacing),
            content = content,
        )
    }
}

/**
 * The overlay is drawn over the list in the same box, so its offsets are in the list's own
 * coordinates (the reorder feedback follows the pointer that way).
 */
@Composable
internal fun WorkspaceList(
    state: LazyListState,
    modifier: Modifier = Modifier,
    userScrollEnabled: Boolean = true,
    maxWidth: Dp = PageWidth,
    overlay: @Composable () -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = maxWidth).fillMaxSize()) {
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(PagePadding),
                verticalArrangement = Arrangement.spacedBy(PageSpacing),
                userScrollEnabled = userScrollEnabled,
                content = content,
            )
            overlay()
        }
    }
}

@Composable
internal fun NativeList(content: LazyListScope.() -> Unit) {
    WorkspaceList(rememberLazyListState(), content = content)
}

@Composable
internal fun WorkspaceCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * dense is the usual page head; the roomier form (dense = false) is for detail pages opened from
 * another page.
 */
@Composable
internal fun PageIntro(
    title: String,
    subtitle: String = "",
    dense: Boolean = true,
    eyebrow: String = "",
) {
    Column(verticalArrangement = Arrangement.spacedBy(if (dense) 4.dp else 8.dp)) {
        if (eyebrow.isNotEmpty()) {
            Text(eyebrow, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
        Text(
            title,
            Modifier.semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = if (dense) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
internal fun WorkspaceHeading(text: String) {
    Text(
        text,
        Modifier.semantics { heading() },
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
internal fun SectionTitle(@StringRes title: Int) {
    WorkspaceHeading(stringResource(title))
}

@Composable
internal fun WorkspaceMessage(message: String, error: Boolean = false) {
    Text(
        message,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun WorkspaceProgress(message: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

// The same progress row under the names the pathway screens use.
@Composable
internal fun NativeProgress(message: String) = WorkspaceProgress(message)

@Composable
internal fun LoadingProgress(message: String) = WorkspaceProgress(message)

/** A whole page that stands in for a screen that cannot show yet, with the one way onward. */
@Composable
internal fun NativeMessage(title: String, message: String, actionLabel: String, onAction: () -> Unit) {
    WorkspacePage {
        PageIntro(title, message)
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text(actionLabel)
        }
    }
}

/** Decorative: the texts beside it carry the meaning. */
@Composable
internal fun TintedIcon(@DrawableRes icon: Int) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.padding(10.dp).size(22.dp))
    }
}

/** One fact of a course card: a label, its value and an optional note under it. */
internal data class NativeCourseFact(val label: String, val value: String, val note: String = "")
