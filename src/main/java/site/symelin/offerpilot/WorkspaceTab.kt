/*
 * Defines the four workspace tabs. Each tab pairs a string resource for its label with a drawable
 * resource for its icon, and declaration order sets each tab's ordinal.
 */
package site.symelin.offerpilot

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal enum class WorkspaceTab(@param:StringRes val label: Int, @param:DrawableRes val icon: Int) {
    Admissions(R.string.tab_admissions, R.drawable.ic_school),
    Choices(R.string.tab_choices, R.drawable.ic_choices),
    Calendar(R.string.tab_calendar, R.drawable.ic_calendar),
    Profile(R.string.tab_profile, R.drawable.ic_profile)
}
