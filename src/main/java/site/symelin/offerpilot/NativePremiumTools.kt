package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.widget.Toast
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// The parts the premium pages (interview practice, score simulation) share: their headings, notes
// and notices, the course picker, menus, dates, sources, exports, and the request wrapper.

private val PremiumZone = ZoneId.of("Asia/Hong_Kong")
private const val PickerPageSize = 8

/** Today in Hong Kong, where the admission dates are set. */
internal fun premiumToday(): LocalDate = LocalDate.now(PremiumZone)

/**
 * Runs a premium call and hands any failure to onError; cancellation still ends the caller, so a
 * page that leaves composition does not report its own cancelled request.
 */
internal suspend fun premiumRequest(onError: (Throwable) -> Unit, action: suspend () -> Unit) {
    try {
        action()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        onError(error)
    }
}

/** The name a course row carries under whichever key its source gives it. */
internal fun pCourseName(row: JSONObject?): String =
    pText(row, "display_name", "name", "course_title", "programme_name", "key")

/** The line under a course name: institution and programme code, e.g. "HKUST · JS5101". */
internal fun pCourseMeta(row: JSONObject?, language: AppLanguage, copy: AppTextCatalog): String {
    // An English page shows the English name of the course beside its code when the row has one.
    val english = if (language == AppLanguage.English) pText(row, "name_en") else ""
    return listOf(copy.translate(pText(row, "institution")), pText(row, "programme_code", "code"), english)
        .filter(String::isNotEmpty).joinToString(" · ")
}

@Composable
internal fun PremiumHeading(title: String, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        if (subtitle.isNotEmpty()) PremiumNote(subtitle)
    }
}

@Composable
internal fun PremiumNote(text: String) {
    if (text.isBlank()) return
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** A status line in a tinted box; nothing shows while the message is empty. */
@Composable
internal fun PremiumNotice(message: String?, error: Boolean = false) {
    if (message.isNullOrBlank()) return
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            message,
            Modifier.padding(12.dp),
            color = if (error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** What a premium page shows when the server refused it (no annual entitlement); recheck asks again. */
@Composable
internal fun PremiumDenied(message: String, onRecheck: () -> Unit) {
    WorkspacePage {
        PremiumNotice(message, error = true)
        Button(onRecheck, Modifier.fillMaxWidth(), content = NativePremiumToolsSingletons.recheckEntitlementLabel)
    }
}

@Composable
internal fun <T> PremiumMenu(
    label: String,
    selectedValue: T,
    options: List<Pair<T, String>>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.first == selectedValue }?.second ?: "—"
    Box(modifier) {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth(), enabled = enabled) {
            Text("${localizedCopy(label)}：${localizedCopy(selected)}", localize = false)
        }
        DropdownMenu(open, { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem({ Text(text) }, { open = false; onSelect(value) })
            }
        }
    }
}

/** A date typed as YYYY-MM-DD; only a valid date reaches onChange, so the value is never half typed. */
@Composable
internal fun PremiumDate(label: String, value: LocalDate, enabled: Boolean, onChange: (LocalDate) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            runCatching { LocalDate.parse(typed.trim()) }.getOrNull()?.let(onChange)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        placeholder = { Text("YYYY-MM-DD", localize = false) },
    )
}

/** A source link, opened in the browser; a device without one says so. */
@Composable
internal fun PremiumSource(url: String, label: String) {
    val context = LocalContext.current
    val unavailable = stringResource(R.string.browser_unavailable)
    TextButton({
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, unavailable, Toast.LENGTH_LONG).show()
        }
    }) { Text(label, localize = false) }
}

/**
 * Saves a file the user places: check runs first (a stale page fails there, before any file is
 * made), then the system asks where to write it.
 */
@Composable
internal fun rememberPremiumExport(
    mimeType: String,
    notify: (String, Boolean) -> Unit,
    check: suspend () -> Unit,
): (String, ByteArray) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf<ByteArray?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mimeType)) { uri ->
        val bytes = pending.value
        pending.value = null
        if (uri == null || bytes == null) return@rememberLauncherForActivityResult
        val written = runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }.isSuccess
        notify(if (written) "檔案已儲存。" else "未能儲存檔案，請再試一次。", !written)
    }
    return remember(launcher, check) {
        { name, bytes ->
            scope.launch {
                premiumRequest({ notify(pMessage(it), true) }) {
                    check()
                    pending.value = bytes
                    launcher.launch(name)
                }
            }
        }
    }
}

/**
 * Choosing courses from a catalogue: search, pages of eight, at most maximum chosen (0 only
 * browses). initialQuery opens it already searching, e.g. for the course a page came from.
 */
@Composable
internal fun PremiumCoursePicker(
    title: String,
    courses: List<JSONObject>,
    maximum: Int,
    allowed: (JSONObject) -> Boolean,
    description: String,
    onToggle: (JSONObject, Boolean) -> Unit,
    busy: Boolean,
    status: String,
    onClose: () -> Unit,
    onConfirm: (List<JSONObject>) -> Unit,
    initialQuery: String = "",
) {
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    var query by remember { mutableStateOf(initialQuery) }
    var page by remember { mutableIntStateOf(0) }
    val chosen = remember { mutableStateListOf<JSONObject>() }
    val candidates = remember(courses, allowed, language) {
        courses.filter(allowed).map { row ->
            PremiumCandidate(row, listOf(copy.translate(pCourseName(row)), pCourseName(row), pCourseMeta(row, language, copy)).joinToString(" ").lowercase())
        }
    }
    val words = query.trim().lowercase().split(Regex("\\s+")).filter(String::isNotEmpty)
    val found = candidates.filter { candidate -> words.all { it in candidate.searchable } }
    val pages = maxOf(1, (found.size + PickerPageSize - 1) / PickerPageSize)
    val shown = found.drop(page.coerceAtMost(pages - 1) * PickerPageSize).take(PickerPageSize)
    WorkspacePage {
        TextButton(onClose, enabled = !busy) { Text("‹ 返回") }
        PageIntro(title, description)
        PremiumNotice(status, error = true)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; page = 0 },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = NativePremiumToolsSingletons.courseSearchPlaceholder,
        )
        WorkspaceCard {
            shown.forEachIndexed { index, candidate ->
                if (index > 0) HorizontalDivider()
                val picked = candidate.row in chosen
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        value = picked,
                        enabled = !busy && (picked || chosen.size < maximum),
                        role = Role.Checkbox,
                    ) { on ->
                        if (on) chosen += candidate.row else chosen -= candidate.row
                        onToggle(candidate.row, on)
                    },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (maximum > 0) Checkbox(picked, null)
                    Column(Modifier.weight(1f)) {
                        Text(pCourseName(candidate.row), fontWeight = FontWeight.SemiBold)
                        PremiumNote(pCourseMeta(candidate.row, language, copy))
                    }
                }
            }
        }
        if (pages > 1) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                TextButton({ page-- }, enabled = page > 0, content = NativePremiumToolsSingletons.pickerPreviousPageLabel)
                Text("${page + 1} / $pages", localize = false)
                TextButton({ page++ }, enabled = page < pages - 1, content = NativePremiumToolsSingletons.pickerNextPageLabel)
            }
        }
        if (maximum > 0) {
            Button(
                { onConfirm(chosen.toList()) },
                Modifier.fillMaxWidth(),
                enabled = !busy && chosen.isNotEmpty(),
                content = NativePremiumToolsSingletons.confirmChosenCoursesLabel,
            )
        }
    }
}
