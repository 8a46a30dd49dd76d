/*
 * Adds one lazy-list item per label, each a WorkspaceCard around MetricCardContent sharing the
 * same stacking flag, visible list and fields.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun LazyListScope.metricCards(
    labels: List<String>,
    stackedMetrics: Boolean,
    visible: List<String>,
    fields: Map<String, String>
) {
    items(labels) { label ->
        WorkspaceCard { MetricCardContent(label, stackedMetrics, visible, fields) }
    }
}
