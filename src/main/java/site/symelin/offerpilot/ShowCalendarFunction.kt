package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Function reference to the signed workspace's showCalendar.
internal class ShowCalendarFunction(
    private val destination: NativeDestination, private val initialCourseState: MutableState<String>,
    private val selectedPathwayState: MutableState<JSONObject?>, private val calendarNavigationState: MutableState<CalendarNavigation>,
    private val historyState: MutableState<ArrayList<NativeDestination>>, private val premiumLeaveState: MutableState<((() -> Unit) -> Unit)?>,
) : (String, String) -> Unit {
    /**
     * Passes the MutableState holders rather than their values, so showCalendar reads and writes
     * current state at call time, not state from when this object was built. Arguments keep the
     * order programme, then channel.
     */
    override fun invoke(programme: String, channel: String) {
        signedWorkspaceShowCalendar(
            destination = destination,
            initialCourseState = initialCourseState,
            selectedPathwayState = selectedPathwayState,
            calendarNavigationState = calendarNavigationState,
            historyState = historyState,
            premiumLeaveState = premiumLeaveState,
            programme = programme,
            channel = channel,
        )
    }
}
