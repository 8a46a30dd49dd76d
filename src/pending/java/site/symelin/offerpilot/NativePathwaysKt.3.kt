package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun FilterChipsContent(
    compareEnabled: MutableState<Boolean>,
    currentKey: MutableState<String?>,
    compareSheetOpen: MutableState<Boolean>,
    onClose: (() -> Unit)?,
    compareItems: MutableState<List<NativePathwayCourse>>,
) {
    val compareModeEnabled = compareEnabled.value
    // Browse and Compare act as a two-way switch. Both clear currentKey, so changing mode also
    // closes any open key.
    FilterChip(
        selected = !compareModeEnabled,
        onClick = {
            compareEnabled.value = false
            currentKey.value = null
        },
        label = { Text("Browse") },
    )
    FilterChip(
        selected = compareEnabled.value,
        onClick = {
            compareEnabled.value = true
            currentKey.value = null
        },
        label = { Text("Compare") },
    )
    // Shown only while something is queued for comparison; the label carries the item count.
    if (compareItems.value.isNotEmpty()) {
        TextButton(
            onClick = {
                compareSheetOpen.value = true
            },
        ) {
            Text("比較（" + compareItems.value.size + "）")
        }
    }
    // Shown only when the caller supplies a close action.
    if (onClose != null) {
        TextButton(onClick = onClose) {
            Text("Close")
        }
    }
}

@Composable
private fun KeyJumpContent(
    item: JSONObject,
    gridState: LazyGridState,
    currentKey: MutableState<String?>,
    selectedKey: MutableState<String>,
    selectedTitle: MutableState<String>,
    pageIndex: MutableIntState,
    compareEnabled: MutableState<Boolean>,
    compareItems: MutableState<List<NativePathwayCourse>>,
    showFilters: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    listState: LazyGridState,
    prefix: String,
    sheetOpen: MutableState<Boolean>,
) {
    // Only offered while no key is open and the item carries a key of its own.
    if (currentKey.value == null && nativeText(item, "key").isNotEmpty()) {
        // The grid scrolls back to its first item before the key changes, so the opened key's
        // content starts from the top.
        TextButton(
            onClick = {
                gridState.requestScrollToItem(0)
                currentKey.value = nativeText(item, "key")
            },
        ) {
            Text("Open")
        }
    }
    // Always shown, even when the item has no key; resetBrowse then gets null for the key.
    TextButton(
        onClick = {
            jumpToKey(item, prefix, listState, selectedKey, selectedTitle, pageIndex, compareEnabled, compareItems, showFilters, showSort, sheetOpen)
        },
    ) {
        Text("View all")
    }
}

private fun jumpToKey(
    item: JSONObject,
    prefix: String,
    listState: LazyGridState,
    selectedKey: MutableState<String>,
    selectedTitle: MutableState<String>,
    pageIndex: MutableIntState,
    compareEnabled: MutableState<Boolean>,
    compareItems: MutableState<List<NativePathwayCourse>>,
    showFilters: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
) {
    val normalizedKey = nativeText(item, "key")
    // An empty key is passed as null, so resetBrowse never receives a blank string as the key.
    resetBrowse(
        listState,
        selectedKey,
        selectedTitle,
        pageIndex,
        compareEnabled,
        compareItems,
        showFilters,
        showSort,
        normalizedKey.ifEmpty { null },
        prefix,
    )
    // The sheet opens only after resetBrowse has run, so it shows the browse state that was just
    // reset.
    sheetOpen.value = true
}

@Composable
private fun BrowseHeader(
    selectedKey: MutableState<String>,
    selectedTitle: MutableState<String>,
    pageIndex: MutableIntState,
    compareEnabled: MutableState<Boolean>,
    compareItems: MutableState<List<NativePathwayCourse>>,
    showFilters: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
    listState: LazyGridState,
    copy: AppTextCatalog,
    item: JSONObject?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only the browse state is passed here; the key and prefix arguments are left out.
        TextButton(
            onClick = {
                resetBrowse(
                    listState,
                    selectedKey,
                    selectedTitle,
                    pageIndex,
                    compareEnabled,
                    compareItems,
                    showFilters,
                    showSort,
                )
            },
        ) {
            Text("← Facet 瀏覽")
        }
        // Falls back to the item's own title when no title has been chosen.
        val title = selectedTitle.value.ifBlank { item?.let { pathwayTitle(it) } ?: "" }
        // Marked as a heading so accessibility services can treat the title as a section heading.
        Text(pathwayLocalizedTitle(title, copy), style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
    }
}
