/*
 * Jetpack Compose screens for the workspace: a reorderable list of chosen courses, and a calendar
 * of fixed deadlines. ChoicesScreen turns the courses into reorder rows and hands them to
 * ChoiceReorderList. That list gives back a reorder handle, and each ChoiceCard reads the handle
 * to lock its controls and take its drag header. Drags and arrow presses both end in moveChoice
 * with a course id and a target index. CalendarScreen keeps no state; it draws
 * StarterData.deadlines and has one callback, which opens the official calendar.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no list of its own: every change goes out through moveChoice or removeChoice, and the
 * caller sends a new courses list back. Both drag and the arrow buttons pass an absolute target
 * index. For example, pressing up on the course at index 2 calls moveChoice(id, 1). The ends of
 * the list are guarded only by disabling the arrows on the first and last cards; the index itself
 * is not clamped.
 */
@Composable
internal fun ChoicesScreen(
    courses: List<DemoCourse>,
    openDemo: () -> Unit,
    moveChoice: (String, Int) -> Unit,
    removeChoice: (String) -> Unit,
) {
    // Each row takes the same index as its course, so the row index handed back by onMove
    // can be used directly as an index into courses.
    val choiceRows = courses.map { course -> ChoiceReorderRow(course.id, course.title) }
    // positionLabel turns the zero-based row index into a one-based number, so row 0 is labelled
    // 1.
    ChoiceReorderList(
        rows = choiceRows,
        enabled = true,
        positionLabel = { index -> "\u7b2c ${index + 1} \u5fd7\u9858" },
        onMove = { rowIndex, toIndex -> moveChoice(courses[rowIndex].id, toIndex) },
        maxWidth = 600.dp,
    ) { reorder ->
        item { SectionTitle(R.string.choices_title) }

        // An empty list shows only the section title and the empty-state card, which points the
        // user to the demo.
        if (courses.isEmpty()) {
            item {
                EmptyChoices(openDemo)
            }
        } else {
            // The reorder hint only appears when there are at least two courses to reorder.
            if (courses.size > 1) {
                item {
                    Text(
                        text = stringResource(R.string.choice_reorder_help),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Each item is keyed by course.id, so after a move the item follows its course rather
            // than its old slot.
            courses.forEachIndexed { index, course ->
                item(key = course.id) {
                    // The same zero-based index goes to the reorder item, to the card's one-based
                    // position, and to the base for arrow moves.
                    ChoiceReorderItem(reorder, index) {
                        // While a reorder is in progress, every button is off: up, down and
                        // remove. The up arrow is also off at index 0 and the down arrow at the
                        // last index. The grip is hidden when there is only one course.
                        ChoiceCard(
                            course = course,
                            position = index + 1,
                            canMoveUp = !reorder.inProgress && index > 0,
                            canMoveDown = !reorder.inProgress && index < courses.lastIndex,
                            canRemove = !reorder.inProgress,
                            showGrip = courses.size > 1,
                            headerModifier = reorder.header(course.id),
                            move = { delta -> moveChoice(course.id, index + delta) },
                            remove = { removeChoice(course.id) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyChoices(openDemo: () -> Unit) {
    WorkspaceCard {
        TintedIcon(R.drawable.ic_choices)
        Text(
            text = stringResource(R.string.choices_empty_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.choices_empty_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The heightIn(min = 48.dp) keeps the button at least 48 dp tall to match the other touch
        // targets on these screens.
        Button(
            onClick = openDemo,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.open_demo)) }
    }
}

/**
 * The header row merges its number badge, title, subject and grip into one spoken description
 * through clearAndSetSemantics. headerModifier comes from reorder.header and is applied before
 * that merge, so the drag behaviour stays on the whole header row.
 */
@Composable
private fun ChoiceCard(
    course: DemoCourse,
    position: Int,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    canRemove: Boolean,
    showGrip: Boolean,
    headerModifier: Modifier,
    move: (Int) -> Unit,
    remove: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Title and subject are localized once here. The same strings feed the accessibility
    // descriptions and the visible Text calls, and those calls pass localize = false so nothing is
    // localized twice.
    val title = localizedCopy(course.title)
    val subject = localizedCopy(course.subject)
    val positionDescription = stringResource(R.string.choice_position_description, position, title, subject)
    val removeDescription = stringResource(R.string.remove_description, title)

    WorkspaceCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(headerModifier)
                .clearAndSetSemantics { contentDescription = positionDescription },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = scheme.surfaceVariant,
                contentColor = scheme.primary,
            ) {
                Text(
                    text = position.toString(),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title and subject are already localized above.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    localize = false,
                )
                Text(
                    text = subject,
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                    localize = false,
                )
            }
            // The grip has no flag of its own; it reuses canRemove, which is simply "no reorder in
            // progress".
            if (showGrip) {
                ChoiceReorderGrip(enabled = canRemove)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrows send a delta of -1 or +1, and ChoicesScreen adds it to the card's index
            // to get the target.
            FilledTonalIconButton(
                onClick = { move(-1) },
                modifier = Modifier.size(48.dp),
                enabled = canMoveUp,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_up),
                    contentDescription = stringResource(R.string.move_up_description, title),
                )
            }
            FilledTonalIconButton(
                onClick = { move(1) },
                modifier = Modifier.size(48.dp),
                enabled = canMoveDown,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_down),
                    contentDescription = stringResource(R.string.move_down_description, title),
                )
            }
            // The weighted spacer pushes the remove button to the far end of the row, away from
            // the arrows.
            Spacer(Modifier.weight(1f))
            // The semantics onClick adds removeDescription, which names the course, as the
            // accessibility label for the click action. A screen reader can then say which course
            // will be removed, not just the generic button text.
            TextButton(
                onClick = remove,
                enabled = canRemove,
                modifier = Modifier.heightIn(min = 48.dp).semantics { onClick(label = removeDescription, action = null) },
            ) { Text(stringResource(R.string.remove)) }
        }
    }
}

/**
 * Builds the same content each time from StarterData.deadlines; the only interaction is the link
 * that calls openOfficialCalendar.
 */
@Composable
fun CalendarScreen(openOfficialCalendar: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    WorkspacePage {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            PageIntro(
                title = stringResource(R.string.calendar_title),
                subtitle = stringResource(R.string.calendar_subtitle),
            )
            TextButton(
                onClick = openOfficialCalendar,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.open_official_calendar)) }
        }
        WorkspaceCard {
            StarterData.deadlines.forEachIndexed { index, deadline ->
                if (index > 0) HorizontalDivider(color = colorScheme.outlineVariant)
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start,
                    // The date label, title, and detail read as one deadline item.
                    modifier = Modifier.semantics(mergeDescendants = true) {},
                ) {
                    Text(
                        text = deadline.dateLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = colorScheme.primary,
                    )
                    Text(deadline.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = deadline.detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
