/*
 * Builds the Compose screens for the admissions flow: a home landing page, a list of sample
 * courses and a detail page for one course. Each screen gets plain data and callbacks, and holds
 * no state of its own. The caller owns navigation and the set of chosen courses, passing in
 * DemoChoices and receiving course ids through openCourse and toggleChoice. Course and deadline
 * content is read from StarterData. DemoCourseCard and CourseDetail both render DemoChoiceButton,
 * so the add/remove label, icon and spoken description switch on the same isSelected flag on both
 * screens.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Landing screen. openWorkspace is handed to HomeHero as openLogin, so the login-with-code button
 * leads there. Both entry cards read first() of a StarterData list, and first() throws
 * NoSuchElementException if that list is empty.
 */
@Composable
fun AdmissionsHome(
    openDemo: () -> Unit,
    openCalendar: () -> Unit,
    openWorkspace: () -> Unit,
    openPurchase: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colorResource(R.color.brand_window_background)
    ) {
        WorkspacePage {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                AdmissionsBrandHeader()
                HomeHero(openDemo = openDemo, openLogin = openWorkspace, openPurchase = openPurchase)
            }
            // This card opens the same destination as the hero's primary button, using the first
            // course's title as its detail line.
            HomeEntryCard(
                title = stringResource(R.string.home_sample_title),
                detail = StarterData.courses.first().title,
                supportingText = stringResource(R.string.home_sample_label),
                icon = R.drawable.ic_school,
                onClick = openDemo
            )
            // Inside with, the bare title and dateLabel resolve to the deadline's properties. For
            // example, detail = title passes the deadline's title, not the card's title argument.
            with(StarterData.deadlines.first()) {
                HomeEntryCard(
                    title = stringResource(R.string.featured_deadline),
                    detail = title,
                    supportingText = dateLabel,
                    icon = R.drawable.ic_calendar,
                    onClick = openCalendar
                )
            }
        }
    }
}

/**
 * Hero block with the page heading, a subtitle and three actions. The gradient and primary-button
 * colours follow isSystemInDarkTheme: in dark mode they come from the theme's colour scheme, and
 * otherwise they use fixed light colours.
 */
@Composable
private fun HomeHero(openDemo: () -> Unit, openLogin: () -> Unit, openPurchase: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    val brandGradient = if (dark) {
        listOf(colorScheme.surface, colorScheme.surfaceVariant)
    } else {
        listOf(Color(0xFFFCFDFF), Color(0xFFE9EFF8))
    }
    val shape = RoundedCornerShape(22.dp)
    // The modifier order matters. Clip comes before background so the gradient takes the rounded
    // shape, the border reuses that shape, and padding comes last so the content sits inside the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(brandGradient))
            .border(1.dp, colorScheme.outlineVariant, shape)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The admission_year string is resolved first and then substituted into the
        // home_admission_year format string.
        Text(
            text = stringResource(R.string.home_admission_year, stringResource(R.string.admission_year)),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = colorScheme.onSurface,
            modifier = Modifier.semantics { heading() }
        )
        Text(
            text = stringResource(R.string.home_subtitle),
            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 23.sp),
            color = colorScheme.onSurfaceVariant
        )
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Stack the buttons when large font scales leave too little width for two per row.
            val narrow = maxWidth < 256.dp * LocalDensity.current.fontScale
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                maxItemsInEachRow = if (narrow) 1 else 2
            ) {
                // Weights 1.1 and 1.0 give the preview button slightly more width when both
                // buttons share a row. When they are stacked, each is alone in its row and fills
                // it.
                Button(
                    onClick = openDemo,
                    modifier = Modifier
                        .weight(1.1f)
                        .heightIn(min = 50.dp),
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (dark) colorScheme.inverseSurface else Color(0xFF17212F),
                        contentColor = if (dark) colorScheme.inverseOnSurface else Color.White
                    )
                ) { Text(stringResource(R.string.home_open_preview), fontWeight = FontWeight.SemiBold) }
                OutlinedButton(
                    onClick = openLogin,
                    modifier = Modifier
                        .weight(1.0f)
                        .heightIn(min = 50.dp),
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    border = BorderStroke(1.dp, colorScheme.outline)
                ) { Text(stringResource(R.string.profile_login_with_code), fontWeight = FontWeight.SemiBold) }
            }
        }
        // The 48dp minimum height keeps the touch target usable even though a text button is
        // visually small.
        TextButton(onClick = openPurchase, modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 48.dp)) {
            Text(stringResource(R.string.home_open_plans))
        }
    }
}

/**
 * Tappable summary card. The whole Surface handles the click, so the icon, three text lines and
 * chevron form one target. The icon parameter is a drawable resource id.
 */
@Composable
private fun HomeEntryCard(
    title: String,
    detail: String,
    supportingText: String,
    icon: Int,
    onClick: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = colorScheme.surface,
        border = BorderStroke(1.dp, colorScheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TintedIcon(icon = icon)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.labelMedium, color = colorScheme.primary)
                Text(detail, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(supportingText, style = MaterialTheme.typography.bodySmall, color = colorScheme.onSurfaceVariant)
            }
            // The chevron has no content description, so only the text lines describe the card.
            Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, tint = colorScheme.primary)
        }
    }
}

/**
 * Lists every course in StarterData, not only the chosen ones. choices decides each card's
 * selected state and the count shown on the "view choices" button. Each card's lambdas capture
 * that course's id before forwarding it to openCourse or toggleChoice.
 */
@Composable
internal fun DemoResults(
    choices: DemoChoices,
    openChoices: () -> Unit,
    openCourse: (String) -> Unit,
    toggleChoice: (String) -> Unit
) {
    WorkspacePage {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PageIntro(
                title = stringResource(R.string.demo_title),
                subtitle = stringResource(R.string.demo_subtitle)
            )
            TextButton(onClick = openChoices, modifier = Modifier.heightIn(min = 48.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_choices), contentDescription = null, modifier = Modifier.size(18.dp))
                    // The count is the size of choices.courses and is formatted into the
                    // view_choices string.
                    Text(stringResource(R.string.view_choices, choices.courses.size))
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            StarterData.courses.forEach { course ->
                DemoCourseCard(
                    course = course,
                    isSelected = choices.contains(course.id),
                    openCourse = { openCourse(course.id) },
                    toggleChoice = { toggleChoice(course.id) }
                )
            }
        }
    }
}

/**
 * Card for one course. Only the header row opens the course. The reason text and the choice button
 * sit outside that clickable row, so tapping the button toggles the choice without also
 * navigating.
 */
@Composable
private fun DemoCourseCard(
    course: DemoCourse,
    isSelected: Boolean,
    openCourse: () -> Unit,
    toggleChoice: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    WorkspaceCard {
        // clip comes before clickable so the press ripple stays inside the 10dp rounded corners.
        // heightIn keeps the row at least 48dp tall as a touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClick = openCourse),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(course.subject, style = MaterialTheme.typography.labelMedium, color = colorScheme.primary)
                Text(course.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, tint = colorScheme.primary)
        }
        Text(
            text = course.reason,
            style = MaterialTheme.typography.bodyMedium,
            color = colorScheme.onSurfaceVariant
        )
        DemoChoiceButton(course, isSelected, toggleChoice)
    }
}

/**
 * Full detail page for one course. The subject goes through localizedCopy before being formatted
 * into the subtitle. The choice button is drawn in its prominent style here.
 */
@Composable
internal fun CourseDetail(
    course: DemoCourse,
    isSelected: Boolean,
    toggleChoice: () -> Unit
) {
    WorkspacePage {
        PageIntro(
            title = course.title,
            subtitle = stringResource(R.string.course_details_subtitle, localizedCopy(course.subject))
        )
        WorkspaceCard {
            CourseInformation(
                title = stringResource(R.string.matching_reason),
                description = course.reason
            )
            // The divider separates the matching reason from the study focus inside one card.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            CourseInformation(
                title = stringResource(R.string.study_focus),
                description = course.studyFocus
            )
        }
        DemoChoiceButton(course, isSelected, toggleChoice, prominent = true)
    }
}

/**
 * The title is marked as a heading so screen-reader users can jump between the reason and focus
 * sections.
 */
@Composable
private fun CourseInformation(title: String, description: String) {
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
        Text(
            text = description,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Add or remove button for one course. Label, spoken description and icon are all picked from
 * isSelected, so they flip together when the caller updates the selection.
 */
@Composable
private fun DemoChoiceButton(
    course: DemoCourse,
    isSelected: Boolean,
    toggleChoice: () -> Unit,
    prominent: Boolean = false
) {
    val label = if (isSelected) R.string.remove_choice else R.string.add_choice
    val description = if (isSelected) R.string.remove_choice_description else R.string.add_choice_description
    val labelText = stringResource(label)
    // The course title is passed through localizedCopy and formatted into the description, so the
    // spoken action names the specific course.
    val choiceDescription = stringResource(description, localizedCopy(course.title))
    val icon = if (isSelected) R.drawable.ic_minus else R.drawable.ic_plus
    // The content is held in a lambda so both button styles below draw an identical icon-and-label
    // row.
    val buttonContent: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Text(labelText)
        }
    }
    val buttonModifier = Modifier
        .heightIn(min = 48.dp)
        .semantics { onClick(label = choiceDescription, action = null) }
    // A filled, full-width Button is used only when prominent is set and the course is not yet
    // chosen. After adding on the detail page, the button switches to the tonal style at its
    // natural width. Cards in the list always get the tonal style.
    if (prominent && !isSelected) {
        Button(onClick = toggleChoice, modifier = buttonModifier.fillMaxWidth()) {
            buttonContent()
        }
    } else {
        FilledTonalButton(onClick = toggleChoice, modifier = buttonModifier) {
            buttonContent()
        }
    }
}
