package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.round
import org.json.JSONObject

data class NativeCourseQueryState(
    val rawLevels: List<String>,
    val rawLevelInput: String,
    val score: String,
    val searchText: String,
    val userTerm: String,
    val option: String,
    val source: String
)

@Composable
private fun InstitutionFilters(
    institutions: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty selection means the "all institutions" chip, so choosing it sends "".
        FilterChip(
            selected = selected.isEmpty(),
            onClick = { onSelect("") },
            label = { Text(LocalAppCopy.current.allInstitutions) }
        )
        institutions.forEach { (code, label) ->
            FilterChip(
                selected = selected == code,
                onClick = { onSelect(code) },
                label = { Text(label) }
            )
        }
    }
}

@Composable
@Suppress("DEPRECATION")
private fun NativeScoreSummary(summary: JSONObject) {
    val catalog = LocalAppCopy.current
    WorkspaceCard {
        Text(
            "已確認成績",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() }
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            nativeObjects(summary.optJSONArray("grades")).forEach { grade ->
                val name = grade.nativeText("label").ifEmpty { grade.nativeText("subject") }
                val result = grade.nativeText("grade").ifEmpty { grade.nativeText("value") }
                if (name.isNotEmpty() && result.isNotEmpty()) {
                    Text("${catalog.translate(name)} ${catalog.translate(result)}")
                }
            }
        }
        HorizontalDivider()
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            nativeObjects(summary.optJSONArray("metrics")).forEach { metric ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(metric.nativeText("label"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(metric.nativeText("display"), style = MaterialTheme.typography.titleLarge)
                }
            }
        }
        val profileText = summary.nativeText("profileText")
        if (profileText.isNotEmpty()) {
            Text(profileText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
@Suppress("DEPRECATION")
private fun NativeTutePreview(offers: List<JSONObject>, studentRankPercent: Double?) {
    WorkspaceCard {
        Text(LocalAppCopy.current.tutePositionTitle, style = MaterialTheme.typography.titleMedium)
        val markers = offers.mapNotNull { offer ->
            val lower = offer.nativeFiniteNumber("tutePercentLower")
            val upper = offer.nativeFiniteNumber("tutePercentUpper")
            val deadline = offer.nativeFiniteNumber("deadlineRank")
            // Offers missing either tute bound are skipped, but a missing deadline still yields a
            // marker. A non-numeric offerRank counts as rank 1.
            if (lower == null || upper == null) null else TuteMapMarker(
                institutionCode = offer.nativeText("institutionCode"),
                courseCode = offer.nativeText("courseCode"),
                rank = offer.nativeText("offerRank").toIntOrNull() ?: 1,
                deadlineRank = deadline,
                lower = lower,
                upper = upper
            )
        }
        // With no usable bounds on any offer, the fallback text replaces the map entirely.
        if (markers.isEmpty()) {
            Text(LocalAppCopy.current.tutePositionFallback, color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@WorkspaceCard
        }
        TuteMap(markers = markers, studentRankPercent = studentRankPercent, capacityLevel = null)
    }
}

private fun nativeCourseQueryState(params: Map<String, String>): NativeCourseQueryState =
    NativeCourseQueryState(
        rawLevels = params["levels"].orEmpty().split(',').map { it.trim().uppercase(Locale.ROOT) }
            .filter { it in NATIVE_COURSE_LEVELS }.distinct(),
        rawLevelInput = params["dse_input"] ?: params["raw_levels"].orEmpty(),
        score = params["score"].orEmpty(),
        searchText = params["q"].orEmpty(),
        userTerm = params["user_term"] ?: params["institution_term"] ?: params["al_courses_terms"] ?: params["terms"].orEmpty(),
        option = params["option"] ?: params["al_courses_option"].orEmpty(),
        source = params["al_courses_source"] ?: params["source"].orEmpty()
    )

@Suppress("NOTHING_TO_INLINE")
private inline fun Double.nativeDsePercent(): Double =
    if (isFinite()) round(coerceIn(0.0, 100.0) * 10.0) / 10.0 else 0.0
