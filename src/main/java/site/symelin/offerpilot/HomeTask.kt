/*
 * A task record with a date, an optional time and an Instant; isToday and officialTitle are stored
 * flags, not computed here.
 */
package site.symelin.offerpilot

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

internal data class HomeTask(
    val id: String,
    val title: String,
    val date: LocalDate,
    val time: LocalTime?,
    val moment: Instant,
    val isToday: Boolean,
    val officialTitle: Boolean,
)
