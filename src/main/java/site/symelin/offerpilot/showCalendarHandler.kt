/*
 * Builds a course-and-pathway callback for calendar navigation, where each call hands the captured
 * destination and Compose states to signedWorkspaceShowCalendar.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import java.util.ArrayList
import org.json.JSONObject

/**
 * Nothing runs when the callback is built, and both arguments may be null and pass through
 * unchanged.
 */
internal fun showCalendarHandler(
    destination: NativeDestination,
    initialCourse: MutableState<String>,
    selectedPathway: MutableState<JSONObject?>,
    calendarNavigation: MutableState<CalendarNavigation>,
    history: MutableState<ArrayList<NativeDestination>>,
    premiumLeave: MutableState<((() -> Unit) -> Unit)?>,
): (String?, String?) -> Unit = { course, pathway ->
    signedWorkspaceShowCalendar(destination, initialCourse, selectedPathway, calendarNavigation, history, premiumLeave, course, pathway)
}
