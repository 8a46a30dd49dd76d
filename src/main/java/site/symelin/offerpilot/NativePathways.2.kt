package site.symelin.offerpilot

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import org.json.JSONObject

// State readers and writers, the browse reset and filter helpers, the search submit,
// and a toggle that adds or removes a course from the compare list.
private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readText5(state: MutableState<String?>): String? = state.value

private fun readText8(state: MutableState<String>): String = state.value

private fun readIndex26(state: MutableIntState): Int = state.intValue

private fun readText11(state: MutableState<String>): String = state.value

private fun readText14(state: MutableState<String>): String = state.value

private fun readText17(state: MutableState<String>): String = state.value

private fun readText20(state: MutableState<String>): String = state.value

private fun readText23(state: MutableState<String>): String = state.value

private fun readIndex29(state: MutableIntState): Int = state.intValue

private fun readJson32(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readText35(state: MutableState<String?>): String? = state.value

private fun readCourse38(state: MutableState<NativePathwayCourse?>): NativePathwayCourse? = state.value

private fun readFlag41(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag42(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun readCourses44(state: MutableState<List<NativePathwayCourse>>): List<NativePathwayCourse> = state.value

private fun readText47(state: MutableState<String?>): String? = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag51(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readText53(state: MutableState<String>): String = state.value

private fun readText56(state: MutableState<String>): String = state.value

internal fun resetBrowse(
    grid: LazyGridState,
    browseKind: MutableState<String?>,
    browseValue: MutableState<String>,
    browsePage: MutableIntState,
    selectedFaculty: MutableState<String>,
    selectedSubject: MutableState<String>,
    searchInput: MutableState<String>,
    searchQuery: MutableState<String>,
    kind: String? = null,
    value: String = "",
) {
    // A new browse target drops all filters and any search, and the page goes back to 1.
    browseKind.value = kind
    browseValue.value = value
    browsePage.intValue = 1
    selectedFaculty.value = ""
    selectedSubject.value = ""
    searchInput.value = ""
    searchQuery.value = ""
    // This only requests a scroll, which is applied on the grid's next layout.
    grid.requestScrollToItem(0)
}

private fun updateBrowseFilters(
    grid: LazyGridState,
    selectedFaculty: MutableState<String>,
    selectedSubject: MutableState<String>,
    browsePage: MutableIntState,
    newFaculty: String,
    newSubject: String,
) {
    selectedFaculty.value = newFaculty
    selectedSubject.value = newSubject
    // Any filter change returns to page 1 and the top of the grid.
    browsePage.intValue = 1
    grid.requestScrollToItem(0)
}

internal fun submitSearch(
    focusManager: FocusManager,
    grid: LazyGridState,
    searchInput: MutableState<String>,
    searchQuery: MutableState<String>,
    browsePage: MutableIntState,
) {
    // Focus is cleared first, so the text field stops being edited when the search is submitted.
    focusManager.clearFocus()
    // The query is trimmed, so whitespace-only input searches with an empty string. The input
    // field keeps its untrimmed text.
    searchQuery.value = searchInput.value.trim()
    browsePage.intValue = 1
    grid.requestScrollToItem(0)
}

// Removes the course by key when it is already compared, otherwise adds it unless four are already chosen.
private fun compareToggle(
    inCompare: Boolean,
    course: NativePathwayCourse,
    selectedCourses: MutableState<List<NativePathwayCourse>>,
    courseKey: String,
    selectedAction: MutableState<String>,
) {
    if (inCompare) {
        // Matching by key rather than by object removes every entry with that key, even a
        // different instance of the same course.
        selectedCourses.value = selectedCourses.value.filterNot { nativeText(it.row, "key") == courseKey }
        selectedAction.value = "已從比較移除課程。"
        return
    }
    // The limit of four applies only when adding. `inCompare` comes from the caller and is not
    // checked against the list here.
    if (selectedCourses.value.size >= 4) {
        selectedAction.value = "最多可同時比較四個課程。"
        return
    }
    // A new list is assigned instead of mutating in place, so Compose sees a new state value and
    // recomposes.
    selectedCourses.value = selectedCourses.value + course
    selectedAction.value = "已加入課程比較。"
}
