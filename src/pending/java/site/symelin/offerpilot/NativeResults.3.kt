package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NativeResultsScreen(
    institutions: List<Pair<String, String>>,
    courses: List<AdmissionCourse>,
    inlineFilters: Boolean,
    onRefresh: (() -> Unit)?,
    onOpenSaved: (() -> Unit)?,
) {
    var section by remember { mutableStateOf(ResultsSection.COURSES) }
    var search by remember { mutableStateOf("") }
    var institution by remember { mutableStateOf("") }
    var filtersOpen by remember { mutableStateOf(false) }
    // Draft institution edited inside the sheet. It replaces the applied institution only on
    // apply, so dismissing the sheet leaves the list's filter unchanged.
    var courseFilter by remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Recomputed on every recomposition from the search text and the applied institution. An empty
    // institution means no institution filter.
    val visibleCourses = filterCourses(courses, search, institution)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ResultsSection.entries.forEach { option ->
                FilterChip(selected = section == option, onClick = { section = option }, label = { Text(option.label) })
            }
        }
        if (section == ResultsSection.COURSES) {
            Surface {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("搜尋課程") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                        singleLine = true,
                    )
                    if (inlineFilters) {
                        InstitutionFilters(institutions, institution) { institution = it }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Without inline filters, the sheet is the only way to pick an
                        // institution. The button is hidden when there is nothing to choose.
                        if (!inlineFilters && institutions.isNotEmpty()) {
                            // The sheet starts from the currently applied institution.
                            OutlinedButton(onClick = {
                                focus.clearFocus()
                                courseFilter = institution
                                filtersOpen = true
                            }) {
                                // At most one institution can be applied, so the badge is either
                                // absent or 1.
                                Text(if (institution.isBlank()) "篩選院校" else "篩選院校（1）")
                            }
                        }
                        onRefresh?.let { TextButton(onClick = it) { Text("重新整理") } }
                        onOpenSaved?.let { TextButton(onClick = it) { Text("已儲存") } }
                    }
                    // Null when no institution is applied or its id is not in institutions. The
                    // label then shows the count alone, e.g. "12 個課程".
                    val institutionName = institutions.firstOrNull { it.first == institution }?.second
                    val countLabel = "${visibleCourses.size} 個課程"
                    Text(
                        if (institutionName != null) "$institutionName · $countLabel" else countLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
    // Drawn outside the column, so it does not depend on the section chips. filtersOpen is only
    // set from the courses section.
    if (filtersOpen) {
        NativeCourseFilterSheet(
            onDismiss = { filtersOpen = false },
            onClear = { courseFilter = "" },
            onApply = {
                institution = courseFilter
                filtersOpen = false
            },
        ) {
            InstitutionFilters(institutions, courseFilter) { courseFilter = it }
        }
    }
}
