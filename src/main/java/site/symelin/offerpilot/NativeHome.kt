/*
 * Builds the home screen from a planning snapshot and a JSON array of personal calendar items.
 * NativeHomeScreen shows three list sections: a planning summary card, up to three upcoming tasks
 * and a grid of tool shortcuts. Navigation and retries go back to the caller through callbacks.
 * upcomingTasks and upcomingTask turn the raw items into sorted HomeTask values. Each item takes
 * its date, time and zone from one of three sources, and it is kept only if it falls due within
 * the next seven days. HomeTaskList, HomeTaskRow and NativeDateTile then draw those tasks, and
 * HomeToolPair and HomeTool draw the shortcuts.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats task times as 24-hour hours and minutes, so a task at half past two in the afternoon
 * shows as 14:30.
 */
private val HomeClockFormat = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun NativeHomeScreen(
    year: String,
    snapshot: JSONObject?,
    planningFailed: Boolean,
    personalItems: JSONArray?,
    calendarFailed: Boolean, onRetryPlanning: () -> Unit, onRetryCalendar: () -> Unit,
    onPlanning: () -> Unit,
    onResults: () -> Unit,
    onCourses: () -> Unit,
    onPathways: () -> Unit,
    onSimulation: () -> Unit,
    onInterview: () -> Unit,
    onCalendar: () -> Unit,
    onCalendarItem: (String) -> Unit,
) {
    // A null snapshot or a missing "locked" key both count as unlocked, because only an explicit
    // true passes the equality check.
    val locked = snapshot?.optBoolean("locked") == true
    // The list is rebuilt only when a different personalItems reference arrives. Because now is
    // read inside the block, tasks whose time passes while the screen stays open stay listed until
    // the array changes.
    val upcoming = remember(personalItems) { upcomingTasks(personalItems) }
    NativeList {
        item("next-action") {
            // Branch order sets priority: a locked snapshot wins even when planning also failed,
            // and a failure wins over a snapshot that is present but not locked. The last branch
            // covers a null snapshot with no failure, which is the loading state and has no
            // button.
            when {
                locked -> HomePlanningSummary(
                    year,
                    "成績與偏好已確認",
                    "查看配對結果",
                    onResults
                )

                planningFailed -> HomePlanningSummary(
                    year,
                    "暫時未能載入升學規劃",
                    "重新載入規劃",
                    onRetryPlanning
                )

                snapshot != null -> HomePlanningSummary(
                    year,
                    "填寫成績與升學偏好",
                    "繼續升學規劃",
                    onPlanning
                )

                else -> HomePlanningSummary(year, "正在讀取升學規劃…")
            }
        }
        item("upcoming") {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "近期待辦",
                        Modifier
                            .weight(1f)
                            .semantics { heading() },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    TextButton(onCalendar, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text("查看行事曆")
                    }
                }
                when {
                    // Shows at most three tasks; upcomingTasks has already sorted them, so these
                    // are the earliest.
                    upcoming.isNotEmpty() -> HomeTaskList(upcoming.take(3), onCalendarItem)
                    // Shows nothing when the items are null and the calendar failed. In that case
                    // the error message and retry button below are the only feedback.
                    personalItems == null && !calendarFailed -> WorkspaceMessage("正在讀取待辦…")
                    // A loaded array with nothing in range, or with every item filtered out, lands
                    // here.
                    personalItems != null -> WorkspaceMessage("未來 7 天沒有待辦。")
                }
                // Checked apart from the when above, so the error and retry can appear under tasks
                // that are still shown from an earlier load.
                if (calendarFailed) {
                    WorkspaceMessage("暫時未能更新待辦。", error = true)
                    TextButton(onRetryCalendar) { Text("重試") }
                }
            }
        }
        item("tools") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "升學工具",
                    Modifier.semantics { heading() },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The course search and other-pathway shortcuts appear only after the snapshot is
                // locked, while the simulation and interview pair always shows.
                if (locked) {
                    HomeToolPair(
                        "搜尋八大課程",
                        R.drawable.ic_school,
                        onCourses,
                        "其他升學路徑",
                        R.drawable.ic_external_link,
                        onPathways,
                    )
                }
                HomeToolPair(
                    "成績模擬",
                    R.drawable.ic_choices,
                    onSimulation,
                    "面試準備",
                    R.drawable.ic_profile,
                    onInterview,
                )
            }
        }
    }
}

/**
 * Draws the planning card with the intake year, a heading and an optional action button.
 * onContinue defaults to a no-op because it is only called when action is non-null.
 */
@Composable
private fun HomePlanningSummary(
    year: String,
    title: String,
    action: String? = null,
    onContinue: () -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant)
    ) {
        Column(
            Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            colors.surface,
                            colors.surfaceContainerHigh
                        )
                    )
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "$year 入學年度",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                title,
                Modifier.semantics { heading() },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall
            )
            // When action is null the card has no button at all, not a disabled one.
            action?.let {
                Button(
                    onContinue,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A weight without fill lets a long label shrink and wrap while the arrow
                        // icon keeps its room.
                        Text(it, Modifier.weight(1f, fill = false))
                        Icon(
                            painterResource(R.drawable.ic_arrow_forward),
                            contentDescription = null,
                            Modifier.size(18.dp)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeTaskList(
    items: List<HomeTask>,
    onOpen: (String) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant)
    ) {
        Column {
            // A divider goes before every row except the first, so it separates rows without
            // adding a line at the top or bottom.
            items.forEachIndexed { index, task ->
                if (index > 0) HorizontalDivider(
                    Modifier.padding(horizontal = 12.dp),
                    color = colors.outlineVariant
                )
                HomeTaskRow(task, onOpen)
            }
        }
    }
}

/**
 * Draws one tappable task row that passes the task id to onOpen. It shows a date tile, the title,
 * and a line with the date and an optional time.
 */
@Composable
private fun HomeTaskRow(task: HomeTask, onOpen: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val language = LocalAppLanguage.current
    // A task due today gets a localized "today" label. Any other task gets the calendar date text
    // for the current app language.
    val dateText = if (task.isToday) localizedCopy("今天") else calendarDateText(task.date, language, false)
    Surface(
        onClick = { onOpen(task.id) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        color = colors.surface
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NativeDateTile(task.date, highlighted = task.isToday)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    task.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    localize = task.officialTitle
                )
                // Joins the date text and the formatted time with a middle dot. A task without a
                // time drops the null, so only the date text remains.
                Text(
                    listOfNotNull(
                        dateText,
                        task.time?.format(HomeClockFormat)
                    ).joinToString(" · "),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    localize = false
                )
            }
            Icon(
                painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                Modifier.size(20.dp),
                tint = colors.primary
            )
        }
    }
}

/**
 * Draws a small date tile with the day number above a month label. highlighted switches the tile
 * to primary container colors, which HomeTaskRow uses for tasks due today.
 */
@Composable
fun NativeDateTile(
    day: LocalDate,
    highlighted: Boolean = false
) {
    val colors = MaterialTheme.colorScheme
    val language = LocalAppLanguage.current
    val description = calendarDateText(day, language, false)
    // English uses the locale's short month name; every other language shows the month number
    // followed by 月.
    val month = if (language == AppLanguage.English) {
        day.month.getDisplayName(
            java.time.format.TextStyle.SHORT,
            language.locale
        )
    } else {
        "${day.monthValue} 月"
    }
    // clearAndSetSemantics replaces the two text children with one spoken description of the full
    // date, so screen readers do not read the day and month as separate numbers.
    Surface(
        Modifier.clearAndSetSemantics { contentDescription = description },
        shape = RoundedCornerShape(10.dp),
        color = if (highlighted) colors.primaryContainer else colors.surfaceContainerHigh,
        contentColor = if (highlighted) colors.onPrimaryContainer else colors.onSurfaceVariant
    ) {
        Column(
            Modifier
                .widthIn(min = 46.dp)
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                day.dayOfMonth.toString(),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                month,
                style = MaterialTheme.typography.labelSmall,
                localize = false
            )
        }
    }
}

/**
 * Lays out two equal-width tool tiles side by side, each with its own label, icon resource and
 * click callback.
 */
@Composable
private fun HomeToolPair(
    first: String,
    firstIcon: Int,
    onFirst: () -> Unit,
    second: String,
    secondIcon: Int,
    onSecond: () -> Unit
) {
    // Intrinsic minimum height together with fillMaxHeight on each tile makes both tiles as tall
    // as the taller one when one label wraps.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        HomeTool(first, firstIcon, onFirst, Modifier
            .weight(1f)
            .fillMaxHeight())
        HomeTool(second, secondIcon, onSecond, Modifier
            .weight(1f)
            .fillMaxHeight())
    }
}

/**
 * A bordered, clickable tile with the tool icon at the start, a chevron at the end and the title
 * below them.
 */
@Composable
private fun HomeTool(title: String, icon: Int, onClick: () -> Unit, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier,
        shape = RoundedCornerShape(14.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant)
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(icon),
                    contentDescription = null,
                    Modifier.size(22.dp),
                    tint = colors.primary
                )
                Icon(
                    painterResource(R.drawable.ic_chevron_right),
                    contentDescription = null,
                    Modifier.size(17.dp),
                    tint = colors.onSurfaceVariant
                )
            }
            Text(
                title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}

/**
 * Turns every object in the array into a HomeTask or drops it, then sorts by date and then by
 * time. Kotlin's compareBy puts a null time before any set time on the same date.
 */
private fun upcomingTasks(items: JSONArray?, now: Instant = Instant.now()): List<HomeTask> {
    return nativeObjects(items).mapNotNull { upcomingTask(it, now) }
        .sortedWith(compareBy(HomeTask::date, HomeTask::time))
}

/**
 * Returns null for any item that should not appear: the wrong status, a missing id or title, a
 * cancelled event, an unparsable date, time or zone, or a due point outside the window.
 */
private fun upcomingTask(item: JSONObject, now: Instant): HomeTask? {
    if (nativeText(item, "status") !in setOf("todo", "doing")) return null
    val id = nativeText(item, "id")
    val event = item.optJSONObject("event")
    // A non-empty event title takes precedence over the item's own title; an empty one falls back
    // to it.
    val eventTitle = event?.let { nativeText(it, "title").takeIf(String::isNotEmpty) }
    val task = eventTitle ?: nativeText(item, "title")
    // Both an id and a title are needed, since the id is passed to onCalendarItem and the title is
    // the row heading.
    if (id.isEmpty() || task.isEmpty()) return null
    return try {
        val date: LocalDate
        val time: LocalTime?
        val zone: ZoneId
        // Custom items always use their own custom date and time fields, even if an event is
        // attached.
        if (nativeText(item, "kind") == "custom") {
            date = LocalDate.parse(nativeText(item, "custom_date"))
            time = item.homeTaskTime("custom_time")
            zone = ZoneId.of(nativeText(item, "timezone").ifEmpty { "Asia/Hong_Kong" })
        } else {
            val official = event?.let { nativeText(it, "date_status") }
            // An event's dates are used only when it is confirmed and has no official_period text.
            // A cancelled event drops the item, and any other status falls back to the item's
            // planned date.
            if (event != null && official == "confirmed" && nativeText(event, "official_period").isEmpty()) {
                // For a window that has an end date, the task is placed at the end of the window,
                // not the start. A window without an end date uses its start date.
                val last = nativeText(event, "type") == "window" &&
                        nativeText(event, "end_date").isNotEmpty()
                date = LocalDate.parse(nativeText(event, if (last) "end_date" else "start_date"))
                // An approximate end of a window keeps only the date.
                time = event.homeTaskTime(if (last) "end_time" else "start_time")
                    .takeUnless { last && event.optBoolean("approximate_end") }
                zone = ZoneId.of(nativeText(event, "timezone").ifEmpty { "Asia/Hong_Kong" })
            } else if (official == "cancelled") return null
            else {
                date = LocalDate.parse(nativeText(item, "planned_date"))
                time = item.homeTaskTime("planned_time")
                zone = ZoneId.of(nativeText(item, "timezone").ifEmpty { "Asia/Hong_Kong" })
            }
        }
        val today = now.atZone(zone).toLocalDate()
        // A missing time counts as the very end of the day. For example, an untimed task due today
        // stays listed until midnight in its zone, while a task at 09:00 today drops out once
        // 09:00 has passed.
        val instant = date.atTime(time ?: LocalTime.MAX).atZone(zone).toInstant()
        // The window runs from today through today plus seven, so eight calendar days are
        // included: a task due on the same weekday next week still appears.
        if (date < today || date > today.plusDays(7) || instant < now) return null
        // The date == today flag drives the today label and highlight. The last flag is true only
        // when the title came from an event on a non-custom item, and it is later passed as the
        // title's localize argument.
        HomeTask(
            id,
            task,
            date,
            time,
            instant,
            date == today,
            eventTitle != null && nativeText(item, "kind") != "custom"
        )
    } catch (e: DateTimeException) {
        // An empty or malformed date or time, or an unknown zone id, throws DateTimeException, so
        // that item is left out instead of breaking the whole list.
        null
    }
}

/**
 * An empty field gives a null time. Non-empty text is parsed as an ISO local time and throws on
 * bad input, which the catch in upcomingTask handles.
 */
private fun JSONObject.homeTaskTime(name: String) =
    nativeText(this, name).takeIf(String::isNotEmpty)?.let(LocalTime::parse)
