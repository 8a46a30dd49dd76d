package site.symelin.offerpilot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Search field, search button and filter controls. Filters appear inline when showInlineFilters is
 * true; otherwise a button sets showFilters instead.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun nativePathwaysScreenContent(
    focusManager: FocusManager,
    query: MutableState<String>,
    pendingQuery: MutableState<String>,
    currentPage: MutableIntState,
    listState: LazyGridState,
    showInlineFilters: Boolean,
    selectedLevel: MutableState<String>,
    selectedSubject: MutableState<String>,
    visibleCount: Int,
    pendingLevel: MutableState<String>,
    pendingSubject: MutableState<String>,
    showFilters: MutableState<Boolean>
) {
    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)
    ) {
        // Typing only updates pendingQuery, capped at 120 characters. The IME search action and
        // the button both hand pendingQuery and query to nativePathwaysSubmitSearch.
        OutlinedTextField(
            value = pendingQuery.value,
            onValueChange = { pendingQuery.value = it.take(120) },
            label = { Text("\u79D1\u76EE\u6216\u5B78\u6821\u95DC\u9375\u5B57") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    nativePathwaysSubmitSearch(focusManager, listState, pendingQuery, query, currentPage)
                }
            ),
            modifier = Modifier.fillMaxWidth()
        )
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = {
                    nativePathwaysSubmitSearch(focusManager, listState, pendingQuery, query, currentPage)
                }
            ) {
                Text("\u641C\u5C0B")
            }
            if (!showInlineFilters) {
                // Copies the applied level and subject into the pending states before showing
                // filters, so the pending editors start from what is applied rather than from
                // earlier unsaved picks.
                OutlinedButton(
                    onClick = {
                        focusManager.clearFocus()
                        pendingLevel.value = selectedLevel.value
                        pendingSubject.value = selectedSubject.value
                        showFilters.value = true
                    }
                ) {
                    // Number of level and subject filters currently applied
                    val appliedFilterCount = listOf(selectedLevel.value, selectedSubject.value).count { it.isNotEmpty() }
                    // The label adds the applied count only when it is non-zero. For example, a
                    // level set and an empty subject gives 1.
                    Text(
                        text = if (appliedFilterCount == 0) {
                            "\u7BE9\u9078\u8AB2\u7A0B"
                        } else {
                            "\u7BE9\u9078\u8AB2\u7A0B\uFF08" + (appliedFilterCount) + "\uFF09"
                        }
                    )
                }
            }
        }
        if (showInlineFilters) {
            val level = selectedLevel.value
            // Each inline filter passes the other filter's current value unchanged, so one tap
            // changes only one selection.
            PathwayLevelFilters(level) { newLevel ->
                nativePathwaysUpdateBrowseFilters(
                    listState,
                    selectedLevel,
                    selectedSubject,
                    currentPage,
                    newLevel,
                    selectedSubject.value
                )
            }
            val subject = selectedSubject.value
            PathwaySubjectFilter(subject) { newSubject ->
                nativePathwaysUpdateBrowseFilters(
                    listState,
                    selectedLevel,
                    selectedSubject,
                    currentPage,
                    selectedLevel.value,
                    newSubject
                )
            }
        }
        // A zero count shows a fixed message instead of the number.
        Text(
            text = if (visibleCount == 0) "\u66AB\u672A\u6709\u7B26\u5408\u641C\u5C0B\u689D\u4EF6\u7684\u8AB2\u7A0B\u3002" else "\u627E\u5230 " + (visibleCount) + " \u500B\u8AB2\u7A0B",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Changing page also requests a scroll to item 0, so the new page opens at its first item rather
 * than at the old offset.
 */
private fun nativePathwaysScrollPrevious(listState: LazyGridState, currentPage: MutableIntState) {
    currentPage.intValue = currentPage.intValue - 1
    listState.requestScrollToItem(0)
}

private fun nativePathwaysScrollNext(listState: LazyGridState, currentPage: MutableIntState) {
    currentPage.intValue = currentPage.intValue + 1
    listState.requestScrollToItem(0)
}
