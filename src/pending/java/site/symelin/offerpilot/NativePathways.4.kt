package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun PathwayLevelFilters(level: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Callers receive the key, never the display label.
        pathwayLevels.forEach { (key, label) -> FilterChip(selected = level == key, onClick = { onSelect(key) }, label = { Text(label) }) }
    }
}

@Composable
private fun PathwaySubjectFilter(subject: String, onSelect: (String) -> Unit) {
    val context = LocalContext.current
    // Starts as an empty map and loads on the IO dispatcher. Keyed on the application context, so
    // recomposition does not reload it.
    val labels = produceState(emptyMap<String, String>(), context.applicationContext) { value = withContext(Dispatchers.IO) { loadSubjectLabels(context) } }
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Disabled until labels arrive, and stays disabled if loading yields an empty map. "all"
        // gets a fixed caption, and a subject missing from the map shows its raw key.
        OutlinedButton(onClick = { expanded = true }, enabled = labels.value.isNotEmpty()) { Text(if (subject == "all") "All subjects" else labels.value[subject] ?: subject, maxLines = 1) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            labels.value.forEach { (key, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { onSelect(key); expanded = false })
            }
        }
    }
}
