package site.symelin.offerpilot

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * animateScrollToItem suspends, so it is launched in the given scope rather than called from a
 * click handler directly.
 */
private fun pathwayCourseScrollToItem(scope: kotlinx.coroutines.CoroutineScope, state: LazyListState, index: Int) {
  scope.launch { pathwayCourseDetailsScrollCoroutine(state, index) }
}

@Composable
private fun ColumnScope.pathwayCourseChecksContent(
  checkJson: JSONObject?, pendingJson: JSONObject, courseJson: JSONObject?,
  catalog: AppTextCatalog
) {
  Text("\u5b78\u8853\u8981\u6c42\u53ca\u8cc7\u683c\u6838\u5c0d", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
  // Lines come from four keys in this order and repeats are dropped, keeping the first one seen.
  // If nothing is found, a single fallback line is shown.
  val evidence = listOf("clauses", "summary", "requirements", "notes")
    .flatMap { key -> courseEvidenceLines(courseJson?.opt(key)) }
    .distinct()
    .ifEmpty { listOf("\u8a73\u60c5\u4ecd\u5f85\u9662\u6821\u516c\u5e03\u3002") }
  evidence.forEach { line -> Text(pathwayLocalizedTitle(line, catalog)) }
  val individual = courseEvidenceLines(checkJson?.opt("checks"))
  if (individual.isNotEmpty()) {
    HorizontalDivider()
    Text("\u500b\u4eba\u689d\u4ef6\u6838\u5c0d", style = MaterialTheme.typography.titleSmall)
    individual.distinct().forEach { line -> Text(pathwayLocalizedTitle(line, catalog)) }
  }
  // pending_checks come before verification_gaps, and repeats are dropped across both lists, so a
  // line present in both is shown once.
  val pending = (
    nativeReadable(pendingJson.opt("pending_checks")) +
      nativeReadable(checkJson?.opt("verification_gaps"))
    ).distinct()
  if (pending.isNotEmpty()) {
    HorizontalDivider()
    Text("\u7533\u8acb\u524d\u9700\u6838\u5c0d", style = MaterialTheme.typography.titleSmall)
    pending.forEach { line -> Text(pathwayLocalizedTitle(line, catalog)) }
  }
}

// Records whether opening the course link failed.
private fun pathwayOpenLinkClick(
  context: Context, target: JSONObject, failed: MutableState<Boolean>
) {
  val opened = openNativeExternalLink(context, nativeText(target, "url"))
  pathwayCourseDetailsLambda10(failed, !opened)
}

@Composable
private fun ColumnScope.pathwayCourseActionsContent(
  courseJson: JSONObject, onSaveCourse: (JSONObject) -> Unit, saveStatus: String?,
  inCompare: Boolean, compareCount: Int, course: NativePathwayCourse,
  onClearError: () -> Unit, onViewCompare: () -> Unit,
  onExploreChannel: (String, String) -> Unit, channelKey: String
) {
  Text("\u5b89\u6392\u7533\u8acb", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
  // A missing can_add_favorite key counts as true, so the button is hidden only when the flag is
  // explicitly false.
  if (courseJson.optBoolean("can_add_favorite", true)) {
    Button(onClick = { onSaveCourse(courseJson) }, Modifier.fillMaxWidth()) {
      Icon(Icons.Default.Star, "\u52a0\u5165\u5fc5\u4fee\u8ab2\u7a0b", Modifier.size(18.dp))
      Text("\u52a0\u5165\u5fc5\u4fee\u8ab2\u7a0b", Modifier.padding(start = 8.dp))
    }
  }
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedButton(onClick = onClearError) {
      Text(if (inCompare) "\u79fb\u51fa\u8ab2\u7a0b\u6bd4\u8f03" else "\u52a0\u5165\u8ab2\u7a0b\u6bd4\u8f03")
    }
    // The compare view link appears only when at least one course is in the comparison.
    if (compareCount > 0) TextButton(onClick = onViewCompare) { Text("\u67e5\u770b\u6bd4\u8f03\uff08$compareCount\uff09") }
    // A course with an empty channel gets no explore button.
    if (course.channel.isNotEmpty()) {
      OutlinedButton(onClick = { onExploreChannel(channelKey, course.channel) }) {
        Text("\u63a2\u7d22")
      }
    }
  }
  if (saveStatus != null) {
    // A polite live region lets screen readers announce a status change without interrupting
    // current speech.
    Text(saveStatus, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
  }
}

private suspend fun pathwayCourseDetailsScrollCoroutine(
  state: LazyListState, index: Int
) {
  // This suspends until the animation ends and stops early if the launching scope is cancelled.
  state.animateScrollToItem(index)
}
