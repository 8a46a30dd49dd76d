/*
 * Drives the planning profile from a first draft to a locked confirmation. NativePlanningScreen
 * loads the planning directory off the main thread, then picks a page: a placeholder when there is
 * no snapshot, a foreign lock or an unfinished load, the locked view for this account's lock, and
 * otherwise the editor. The editor keeps one PlanningDraft in Compose state and writes every
 * change through a PlanningDraftStore keyed by account and cycle, moving through the Scores,
 * Preferences and Review steps before ConfirmScoresAction sends it. PlanningLocked reads the
 * confirmed effective_profile and lets its unknown self-check answers be supplemented through
 * SavePlanningProfileAction.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Until the results are out the scores are estimates; each phase keeps its own draft. */
private const val PlanningPhase = "estimated"

/**
 * The planning profile: scores, preferences and a review, then the confirmation that locks them
 * to the login code. A locked snapshot shows what was confirmed and the way on to the results.
 */
@Composable
internal fun NativePlanningScreen(
    api: NativeApi,
    account: NativeAccount,
    snapshot: JSONObject?,
    onSessionExpired: () -> Unit,
    onConfirmed: (JSONObject) -> Unit,
    onResults: () -> Unit,
) {
    val context = LocalContext.current
    // Null until the directory has been read; the editor cannot be shown while it is null.
    val directory = remember { mutableStateOf<PlanningDirectory?>(null) }
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once while this screen stays in composition, so the directory
        // is read a single time and not on every recomposition.
        val loaded = withContext(Dispatchers.IO) { LoadPlanningDirectory(context).load() }
        // The shared school-to-channel map is filled before directory.value is set, so it is ready
        // by the time the editor first composes; a school with no channels maps to "".
        planningSchoolChannels = loaded.schools.associate { it.name to it.channels.firstOrNull().orEmpty() }
        directory.value = loaded
    }
    val loaded = directory.value
    // The order of these cases matters: a locked snapshot is shown even while the directory is
    // still loading, and the editor is reached only for an unlocked snapshot once the directory
    // has loaded.
    when {
        // Without the workspace's lock there is no telling which cycle and phase this draft is for.
        snapshot == null -> WorkspacePage(NativePlanningSingletons.accessUncheckedPage)
        // The locked flag alone is not enough: a lock that does not match this account's analysis
        // release and cycle gets the access page, not the confirmed profile.
        snapshot.optBoolean("locked") -> if (isLockedPlanningSnapshot(snapshot, account)) {
            PlanningLocked(api, account, snapshot, onSessionExpired, onConfirmed, onResults)
        } else {
            WorkspacePage(NativePlanningSingletons.accessUncheckedPage)
        }
        loaded == null -> WorkspacePage(NativePlanningSingletons.preparingOptionsPage)
        else -> PlanningEditor(api, account, loaded, onSessionExpired, onConfirmed)
    }
}

@Composable
private fun PlanningEditor(
    api: NativeApi,
    account: NativeAccount,
    directory: PlanningDirectory,
    onSessionExpired: () -> Unit,
    onConfirmed: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    // remember(account) builds a new store when the account changes; the key joins reminderOwner
    // and cycle, so a draft saved for one cycle is never read for another.
    val store = remember(account) {
        PlanningDraftStore(context.applicationContext, api.origin, "${account.reminderOwner}:${account.cycle}", PlanningPhase)
    }
    val saved = remember { mutableStateOf<PlanningDraft?>(null) }
    // A store with nothing saved yields a fresh PlanningDraft(), so the editor always gets a draft
    // once loading ends.
    LaunchedEffect(store) { saved.value = store.load() ?: PlanningDraft() }
    // The reading page stands in until the stored draft arrives; the rest of the editor's state is
    // created only after that.
    val draft = saved.value ?: return WorkspacePage(NativePlanningSingletons.readingDraftPage)
    val error = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var pickingElectives by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // No calendar draft is shown beside planning yet, so confirming has none to clear.
    val publishCalendarDraft = rememberUpdatedState<(JSONObject?) -> Unit> {}
    // Every change is written at once, so a restart comes back to the same answers and step.
    val onChange = { next: PlanningDraft ->
        saved.value = next
        store.save(next)
    }
    // Clearing the error first keeps a message from one step from showing on the next.
    val moveTo = { step: PlanningStep ->
        error.value = ""
        onChange(draft.copy(step = step))
    }

    NativeList {
        item("intro") {
            // The eyebrow counts from one, so the first step shows "1/" followed by the number of
            // steps and the step's label.
            PageIntro(draft.step.heading, eyebrow = "${draft.step.ordinal + 1}/${PlanningStep.entries.size} ${draft.step.label}")
        }
        when (draft.step) {
            PlanningStep.Scores -> {
                item("core") {
                    WorkspaceCard {
                        PlanningSectionTitle("必修科目")
                        coreSubjects.forEach { ScoreInput(it, draft, onChange) }
                    }
                }
                item("electives") {
                    WorkspaceCard {
                        PlanningSectionTitle("選修科目")
                        // Electives keep scoreLabels order and include any subject that already
                        // has a score, so a level entered for a subject later unticked still shows
                        // and can be cleared.
                        val chosen = scoreLabels.keys.filter { it !in coreSubjects && (it in draft.electiveKeys || it in draft.scores) }
                        if (chosen.isEmpty()) PlanningHint("選擇已報考的選修科目後，逐科輸入成績（1 至 7，5** 為 7）。")
                        chosen.forEach { ScoreInput(it, draft, onChange) }
                        OutlinedButton({ pickingElectives = true }, Modifier.fillMaxWidth()) { Text("選擇選修科目") }
                    }
                }
            }
            PlanningStep.Preferences -> item("preferences") { PlanningPreferences(draft, directory, onChange) }
            PlanningStep.Review -> {
                // Only subjects with a level appear on the review, in scoreLabels order, each
                // shown in DSE notation, e.g. 7 as "5**".
                val scored = scoreLabels.filterKeys(draft.scores::containsKey)
                metricCards(listOf("成績"), false, scored.values.toList(), scored.entries.associate { (key, label) -> label to dseLevel(draft.scores.getValue(key)) })
                item("review") { PlanningReview(draft, directory) }
            }
        }
        item("actions") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (error.value.isNotEmpty()) WorkspaceMessage(error.value, error = true)
                when (draft.step) {
                    // A scores problem keeps the student on this step and shows the message
                    // instead of moving on.
                    PlanningStep.Scores -> Button(
                        { scoreProblem(draft)?.let { error.value = it } ?: moveTo(PlanningStep.Preferences) },
                        Modifier.fillMaxWidth(),
                    ) { Text("下一步") }
                    PlanningStep.Preferences -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton({ moveTo(PlanningStep.Scores) }, Modifier.weight(1f), content = NativePlanningSingletons.backLabel)
                        Button({ moveTo(PlanningStep.Review) }, Modifier.weight(1f)) { Text("下一步") }
                    }
                    PlanningStep.Review -> {
                        // The scores are checked again before the binding dialog opens, and the
                        // button stays disabled while a submission is running so a second one
                        // cannot start.
                        Button(
                            { scoreProblem(draft)?.let { error.value = it } ?: run { confirming = true } },
                            Modifier.fillMaxWidth(),
                            enabled = !submitting.value,
                        ) { Text("確認成績及偏好") }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton({ moveTo(PlanningStep.Preferences) }, Modifier.weight(1f), content = NativePlanningSingletons.backLabel)
                            OutlinedButton({ moveTo(PlanningStep.Scores) }, Modifier.weight(1f), content = NativePlanningSingletons.editScoresLabel)
                        }
                    }
                }
            }
        }
    }

    if (pickingElectives) {
        // The dialog lists every non-core subject; ScoreFieldItem supplies the renderer that the
        // LazyColumn calls for each index.
        val electives = scoreLabels.entries.filter { it.key !in coreSubjects }
        val row = ScoreFieldItem(electives, draft, onChange)
        AlertDialog(
            onDismissRequest = { pickingElectives = false },
            confirmButton = { TextButton({ pickingElectives = false }, content = NativePlanningSingletons.closeElectivesLabel) },
            title = NativePlanningSingletons.electivesDialogTitle,
            text = { LazyColumn { items(electives.size) { row(this, it) } } },
        )
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton({
                    // The dialog closes, submitting is set and the old error is cleared before the
                    // request starts, so the confirm button is already disabled when the coroutine
                    // begins.
                    confirming = false
                    submitting.value = true
                    error.value = ""
                    // Estimated scores leave every self-check question unanswered unless the student answered it.
                    val answered = draft.fields.filterValues(String::isNotBlank).keys
                    // The action gets the error and submitting states so it can report a failure
                    // and re-enable the button when it finishes.
                    val action = ConfirmScoresAction(
                        api, draft, account, directory, true, answered, onSessionExpired, store, onConfirmed,
                        publishCalendarDraft, error, submitting,
                    )
                    scope.launch { action.run() }
                }, content = NativePlanningSingletons.confirmBindingLabel)
            },
            dismissButton = { TextButton({ confirming = false }, content = NativePlanningSingletons.backToReviewLabel) },
            text = NativePlanningSingletons.bindingWarningText,
        )
    }
}

/** One subject's level. The text is kept apart from the draft, which holds only levels 1 to 7. */
@Composable
private fun ScoreInput(subject: String, draft: PlanningDraft, onChange: (PlanningDraft) -> Unit) {
    // remember(subject) keeps one text per subject, seeded from the saved level, so a rejected
    // entry such as "8" stays visible while the draft holds no level for it.
    var text by remember(subject) { mutableStateOf(draft.scores[subject]?.toString().orEmpty()) }
    // Invalid means text that is present but outside 1 to 7, e.g. "0" or "8"; an empty field is
    // not flagged.
    val invalid = text.isNotEmpty() && text.toIntOrNull() !in 1..7
    // Only the first digit is kept, so typing "57" leaves "5"; a cleared or out-of-range entry
    // removes the subject's level from the draft instead of storing it.
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value.filter(Char::isDigit).take(1)
            val level = text.toIntOrNull()?.takeIf { it in 1..7 }
            onChange(draft.copy(scores = if (level == null) draft.scores - subject else draft.scores + (subject to level)))
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(scoreLabels.getValue(subject)) },
        supportingText = { if (invalid) Text("請輸入 1 至 7（5** 為 7）。") },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Why these scores cannot be confirmed yet: the core subjects and every chosen one need a level, five at least. */
internal fun scoreProblem(draft: PlanningDraft): String? {
    // Core subjects are checked before chosen electives, so the message names the first core
    // subject that has no level.
    val missing = (coreSubjects + draft.electiveKeys).firstOrNull { it !in draft.scores }
    // For example, four levels plus Citizenship still fail the five-subject rule, because
    // Citizenship is not counted.
    return when {
        missing != null -> "請輸入${scoreLabels[missing]}的成績（1 至 7）。"
        // The server counts five subjects besides Citizenship and Social Development, which has no level.
        draft.scores.keys.count { it != "citizenship" } < 5 -> "請最少輸入五科成績（公民與社會發展除外）。"
        else -> null
    }
}

/**
 * Levels 6 and 7 are written as 5* and 5**; levels 1 to 5 are shown as their digits.
 */
private fun dseLevel(level: Int) = when (level) {
    7 -> "5**"
    6 -> "5*"
    else -> level.toString()
}

@Composable
private fun PlanningPreferences(draft: PlanningDraft, directory: PlanningDirectory, onChange: (PlanningDraft) -> Unit) {
    var query by remember { mutableStateOf("") }
    // The self-check section opens already expanded when the draft holds any answer, so a restored
    // draft shows its answers.
    var selfCheck by remember { mutableStateOf(draft.fields.values.any(String::isNotBlank)) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        WorkspaceCard {
            PlanningSectionTitle("升學途徑")
            hongKongChannels.forEach { (key, label) ->
                PlanningCheck(label, key in draft.localChannels) {
                    onChange(draft.copy(localChannels = if (it) draft.localChannels + key else draft.localChannels - key))
                }
            }
            // Regions change through updateRegion rather than a plain set update.
            externalRegions.forEach { (key, region) ->
                PlanningCheck(region.label, key in draft.regions) { onChange(draft.updateRegion(key, it)) }
            }
            // Location and country lists appear only when their region is ticked; unticking the
            // region hides them but does not clear what was picked.
            if ("mainland" in draft.regions) PlanningOptions(mainlandLocations, draft.locations) { onChange(draft.copy(locations = it)) }
            if ("other_overseas" in draft.regions) PlanningOptions(otherCountries, draft.countries) { onChange(draft.copy(countries = it)) }
        }
        WorkspaceCard {
            PlanningSectionTitle("學科方向")
            // Ticking a category adds its primary key to directions, and the indented sub-options
            // toggle their own keys in that same set.
            directory.categories.forEach { (primary, category) ->
                PlanningCheck(category.label, primary in draft.directions) {
                    onChange(draft.copy(directions = if (it) draft.directions + primary else draft.directions - primary))
                }
                Column(Modifier.padding(start = 24.dp)) {
                    PlanningOptions(category.directions, draft.directions) { onChange(draft.copy(directions = it)) }
                }
            }
        }
        WorkspaceCard {
            PlanningSectionTitle("心儀院校")
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = NativePlanningSingletons.schoolSearchLabel, singleLine = true)
            // JUPAS schools need the JUPAS channel; any other school needs one of its channels chosen.
            val options = (if ("JUPAS" in draft.localChannels) jupasSchools.map { (key, label) -> SchoolOption(key, label, listOf(key)) } else emptyList()) +
                directory.schools.filter { school -> school.channels.any(draft.activeChannels::contains) }
                    .map { SchoolOption(it.name, it.name, it.aliases) }
            // The trimmed query matches case-insensitively against an option's label or any alias;
            // a blank query shows every option.
            options.filter { option -> query.isBlank() || (option.aliases + option.label).any { it.contains(query.trim(), ignoreCase = true) } }
                .forEach { option ->
                    PlanningCheck(option.label, option.key in draft.schools) {
                        onChange(draft.copy(schools = if (it) draft.schools + option.key else draft.schools - option.key))
                    }
                }
        }
        WorkspaceCard {
            PlanningSectionTitle("報考資格自查")
            PlanningHint("選填。未回答的項目會以「未確定」處理，確認後仍可補充。")
            if (!selfCheck) {
                OutlinedButton({ selfCheck = true }, Modifier.fillMaxWidth(), content = NativePlanningSingletons.startSelfCheckLabel)
            } else {
                planningFields.forEach { (key, field) ->
                    PlanningFieldChoice(field, draft.fields[key].orEmpty()) { onChange(draft.copy(fields = draft.fields + (key to it))) }
                }
                TextButton({
                    selfCheck = false
                    // Clearing keeps every key but blanks its answer, and the blanks are filtered
                    // out before confirmation.
                    onChange(draft.copy(fields = draft.fields.mapValues { "" }))
                }, content = NativePlanningSingletons.clearSelfCheckLabel)
            }
        }
    }
}

/** A set of keys picked from a table: each checked entry is in the set. */
@Composable
private fun PlanningOptions(options: Map<String, String>, selected: Set<String>, onChange: (Set<String>) -> Unit) {
    // Options appear in the table's own order, and each tick adds or removes just that key.
    options.forEach { (key, label) ->
        PlanningCheck(label, key in selected) { onChange(if (it) selected + key else selected - key) }
    }
}

/** One self-check question: ticking an answer picks it, ticking it again leaves the question unanswered. */
@Composable
private fun PlanningFieldChoice(field: PlanningField, value: String, onChange: (String) -> Unit) {
    Text(field.label, fontWeight = FontWeight.SemiBold)
    // At most one answer per question is ticked, because a box counts as checked only when its key
    // equals the stored value.
    field.options.forEach { (key, label) ->
        PlanningCheck(label, value == key) { onChange(if (it) key else "") }
    }
}

@Composable
private fun PlanningReview(draft: PlanningDraft, directory: PlanningDirectory) {
    // JUPAS labels come first, and a directory school is labelled with its own name; a key found
    // in neither is shown as the key itself.
    val schoolLabels = jupasSchools + directory.schools.associate { it.name to it.name }
    // linkedMapOf keeps the three rows in this order, and an empty row reads "未選擇" rather than
    // being left blank.
    val preferences = linkedMapOf(
        "升學途徑" to (draft.localChannels.mapNotNull(hongKongChannels::get) + draft.regions.mapNotNull { externalRegions[it]?.label }),
        "學科方向" to directory.completedDirections(draft.directions),
        "心儀院校" to draft.allowedSchools().map { schoolLabels[it] ?: it },
    ).mapValues { (_, values) -> values.joinToString("、").ifEmpty { "未選擇" } }
    // The preferences are stacked, each name above its value, because the joined lists can be
    // long.
    WorkspaceCard { MetricCardContent("偏好", true, preferences.keys.toList(), preferences) }
}

/**
 * A confirmed profile: what was locked, the way to the results, and the self-check questions the
 * confirmation left unknown, which may still be answered.
 */
@Composable
private fun PlanningLocked(
    api: NativeApi,
    account: NativeAccount,
    snapshot: JSONObject,
    onSessionExpired: () -> Unit,
    onConfirmed: (JSONObject) -> Unit,
    onResults: () -> Unit,
) {
    // The confirmed profile is read from the snapshot rather than from the local draft.
    val profile = snapshot.optJSONObject("effective_profile")
    val scores = profile?.optJSONObject("scores")
    // Open questions are the self-check keys the profile holds as "unknown"; without a profile
    // there are none.
    val open = planningFields.keys.filter { profile != null && profile.has(it) && nativeText(profile, it) == "unknown" }
    // Supplements start empty and hold only the answers picked here, and they are what
    // SavePlanningProfileAction receives.
    val supplements = remember { mutableStateOf(emptyMap<String, String>()) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var supplementing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only subjects present in the confirmed scores are shown.
    val scored = scoreLabels.filterKeys { scores?.has(it) == true }
    NativeList {
        item("intro") {
            // The best-five total is read as text, so a missing best5 object shows an empty total.
            PageIntro("成績與偏好已確認", "最佳五科總分：${nativeText(snapshot.optJSONObject("best5"), "total")}")
        }
        // The non-null assertion holds because scored is empty whenever scores is null.
        metricCards(listOf("成績"), false, scored.values.toList(), scored.entries.associate { (key, label) -> label to dseLevel(scores!!.optInt(key)) })
        item("actions") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onResults, Modifier.fillMaxWidth(), content = NativePlanningSingletons.viewPlanningResultsLabel)
                // The supplement button appears only when some answer is still unknown, and it
                // hides once the section is open.
                if (open.isNotEmpty() && !supplementing) {
                    OutlinedButton({ supplementing = true }, Modifier.fillMaxWidth(), content = NativePlanningSingletons.supplementUnansweredLabel)
                }
            }
        }
        if (supplementing) item("supplements") {
            WorkspaceCard {
                open.forEach { key ->
                    PlanningFieldChoice(planningFields.getValue(key), supplements.value[key].orEmpty()) {
                        supplements.value = supplements.value + (key to it)
                    }
                }
                if (error.value.isNotEmpty()) WorkspaceMessage(error.value, error = true)
                Button(
                    {
                        // Saving is set and the error cleared before the launch, so the button is
                        // already disabled while the request runs.
                        saving.value = true
                        error.value = ""
                        val action = SavePlanningProfileAction(account, api, onSessionExpired, onConfirmed, supplements, error, saving)
                        scope.launch { action.run() }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !saving.value && supplements.value.values.any(String::isNotBlank),
                    content = NativePlanningSingletons.saveSupplementsLabel,
                )
            }
        }
    }
}

@Composable
internal fun PlanningCheck(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    shadowed: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is the toggle target, with a 48dp minimum height, so tapping the label flips
    // the box too.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leaving the Checkbox handler null means a tap is handled once, by the row, and the row
        // carries the checkbox role.
        Checkbox(checked, onCheckedChange = null, enabled = enabled)
        // A shadowed option is already covered elsewhere and reads quieter.
        Text(label, color = if (shadowed) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified)
    }
}

@Composable
internal fun PlanningSectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun PlanningHint(text: String) = WorkspaceMessage(text)

/** One card of figures: its label, then each visible name with its value, stacked or side by side. */
@Composable
internal fun MetricCardContent(label: String, stacked: Boolean, visible: List<String>, fields: Map<String, String>) {
    PlanningSectionTitle(label)
    visible.forEach { name ->
        val value = fields[name].orEmpty()
        if (stacked) {
            Column {
                Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text(value)
            }
        } else {
            Row(Modifier.fillMaxWidth()) {
                Text(name, Modifier.weight(1f))
                Text(value, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** A lock counts only when it is this account's: its cycle and analysis release, with a snapshot and a phase. */
internal fun isLockedPlanningSnapshot(snapshot: JSONObject, account: NativeAccount): Boolean =
    snapshot.optBoolean("locked") &&
        nativeText(snapshot, "snapshot_id").isNotBlank() &&
        nativeText(snapshot, "analysis_release_id") == account.analysisId &&
        nativeText(snapshot, "admission_cycle") == account.cycle &&
        nativeText(snapshot, "score_phase").isNotBlank()

/**
 * A failed response never counts as a lock, whatever its body says.
 */
internal fun isLockedPlanningSnapshot(response: NativeResponse, account: NativeAccount): Boolean =
    response.ok && isLockedPlanningSnapshot(response.body, account)

/** The server's own message where it gives one, else the page's. */
internal fun planningResponseError(response: NativeResponse, fallback: String): String =
    workspaceText(response.body, "message", "error").ifBlank { fallback }
