/*
 * Bundles the signed workspace's history, course, pathway, calendar navigation and premium-leave
 * state holders into a () -> Unit, so a back action can be handed around as a plain callback. Each
 * invoke passes the holders themselves, not their values, so signedWorkspaceGoBack works on state
 * as it stands at call time.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Function reference to the signed workspace's goBack.
internal class GoBackFunction(
    private val historyState: MutableState<ArrayList<NativeDestination>>, private val initialCourseState: MutableState<String>,
    private val selectedPathwayState: MutableState<JSONObject?>, private val calendarNavigationState: MutableState<CalendarNavigation>,
    private val premiumLeaveState: MutableState<((() -> Unit) -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        signedWorkspaceGoBack(
            historyState = historyState,
            initialCourseState = initialCourseState,
            selectedPathwayState = selectedPathwayState,
            calendarNavigationState = calendarNavigationState,
            premiumLeaveState = premiumLeaveState,
        )
    }
}
