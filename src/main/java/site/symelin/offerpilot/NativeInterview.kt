/*
 * Drives the interview practice screen, where the page state picks between a desk of locked
 * targets, a picker for adding targets, an attempt page with notes per question, a records list
 * and an invitation form. All data comes from PremiumAccess, and every request the user starts
 * goes through run, which raises busy and runs the block inside the saving mutex. Autosave takes
 * that same mutex, so writes reach the server one at a time and each carries the revision the one
 * before it got back. A debounced effect saves notes after typing pauses, and saveAttempt folds in
 * edits made while a request was out. A 409 turns on the conflict state, which offers to load the
 * saved version. Leaving an attempt, whether by back or through premiumLeave, saves unsaved notes
 * before the move.
 */
package site.symelin.offerpilot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Interview practice: the desk of this year's interview targets, the picker that locks them, an
// attempt with notes per question (autosaved), its records, and interview invitations.

/** Notes are autosaved once typing pauses this long. */
private const val AutoSaveDelayMillis = 1_500L

private val Labels = NativeInterviewSingletons

/**
 * Reads the desk (lock, targets, records, open attempt). A quiet reload, after a save, a lock or
 * an invitation, leaves the page as it was when it fails; a load the user asked for (alert)
 * reports it. Expiry and denial have reached the access's callbacks either way.
 */
internal suspend fun loadInterview(
    access: PremiumAccess,
    model: MutableState<JSONObject?>,
    targetKey: MutableState<String>,
    alert: Boolean = false,
) {
    // Cancellation is rethrown even on a quiet reload so the calling coroutine still stops. Any
    // other failure only returns early when alert is false, leaving model untouched.
    val loaded = try {
        access.get()
    } catch (error: Exception) {
        if (alert || error is CancellationException) throw error
        return
    }
    model.value = loaded
    // Valid targets come from the lock's targets, not from the desk rows. Example: locked keys [a,
    // b] and a chosen key of c give a. With no locked targets the key becomes the empty string.
    val keys = pRows(loaded.optJSONObject("lock"), "targets").map { it.pText("key") }
    // The chosen target stays while it is still locked; otherwise the first one is chosen.
    if (targetKey.value !in keys) targetKey.value = keys.firstOrNull().orEmpty()
}

/**
 * Saves the draft's notes under the revision it holds. A stale revision (409) means a newer
 * version was saved elsewhere, and the page offers to load it. An autosave fails quietly into
 * its retry button; a save the user asked for passes the failure on.
 */
internal suspend fun saveAttempt(
    access: PremiumAccess,
    notify: (String, Boolean) -> Unit,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
    current: InterviewDraft,
    autoSave: Boolean,
) {
    // The revision is read before the request so that afterwards a changed version shows the user
    // typed while the save was in flight.
    val sent = current.version
    try {
        val saved = getAttempt(access.post("save", current.payload()))
        // Notes typed while the save was on its way are laid again over the saved version, so
        // they stay unsaved under the new revision instead of being dropped.
        val edits = current.notes.takeIf { current.version != sent }
        // The question index is taken before accept and is only moved to again when edits were
        // laid back.
        val index = current.index
        current.accept(saved)
        edits?.forEach { (question, note) -> current.put(question, note) }
        if (edits != null) current.move(index)
        conflict.value = false
        autoSaveFailed.value = false
        // The target is only updated if this draft is still the open one, so a save finishing
        // after another attempt was opened does not change that attempt's target.
        if (draft.value === current) targetKey.value = current.target
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        // A 409 sets conflict for both kinds of save. For an autosave it replaces the retry flag
        // and the notice, because the conflict banner speaks for it.
        if ((error as? PremiumFailure)?.status == 409) {
            conflict.value = true
        } else if (autoSave) {
            autoSaveFailed.value = true
            notify(pMessage(error), true)
        }
        // A manual save rethrows every failure, the 409 included, so run can report it. An
        // autosave ends here quietly.
        if (!autoSave) throw error
    }
}

/** Opens an attempt by id as the server has it now. */
internal suspend fun openAttempt(
    access: PremiumAccess,
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
    attemptId: String,
) {
    // Failures from the request or from getAttempt are not caught and reach the caller.
    val response = access.get(mapOf("attempt_id" to attemptId))
    applyAttempt(draft, targetKey, conflict, autoSaveFailed, page, getAttempt(response))
}

/** A fresh draft of the attempt replaces whatever was open, with its conflict and retry cleared. */
internal fun applyAttempt(
    draft: MutableState<InterviewDraft?>,
    targetKey: MutableState<String>,
    conflict: MutableState<Boolean>,
    autoSaveFailed: MutableState<Boolean>,
    page: MutableState<InterviewPage>,
    attempt: JSONObject,
) {
    // Building a new InterviewDraft drops any unsaved notes of the draft that was open. The target
    // key follows the attempt's own target_key.
    draft.value = InterviewDraft(attempt)
    targetKey.value = attempt.pText("target_key")
    conflict.value = false
    autoSaveFailed.value = false
    page.value = InterviewPage.Attempt
}

/**
 * With org.json, getJSONObject throws JSONException when the response has no attempt object.
 */
internal fun getAttempt(response: JSONObject): JSONObject = response.getJSONObject("attempt")

/** A target's practice status, and its interview arrangement when chosen or not yet practised. */
@Composable
internal fun InterviewArrangement(row: JSONObject, highlight: Boolean) {
    // Any status other than the two listed, a missing one included, reads as not started.
    PremiumNote(
        when (row.pText("interview_status")) {
            "submitted" -> "已完成練習"
            "in_progress" -> "有未提交的練習"
            else -> "未開始練習"
        },
    )
    // Arrangement notes are only listed for the highlighted row, which the desk passes as the
    // chosen target.
    if (highlight) pNotes(row.optJSONArray("arrangement")).forEach { PremiumNote(it) }
}

/**
 * Any code but en, the empty string included, is shown as Chinese.
 */
private fun interviewLanguage(code: String) = if (code == "en") "英文" else "中文"

@Composable
internal fun NativeInterview(
    access: PremiumAccess,
    premiumLeave: MutableState<((() -> Unit) -> Unit)?>,
    onCalendar: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current
    val copy = LocalAppCopy.current
    // Null until the first load succeeds. While it is null the desk shows only progress or a
    // reload button.
    val model = remember { mutableStateOf<JSONObject?>(null) }
    // Filled by loadArchive just before the records page opens. That page reads only this value.
    val archive = remember { mutableStateOf(JSONObject()) }
    // Shared by the desk radio rows, the start card, the invitation menu and every load or save
    // that resets it.
    val targetKey = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(InterviewPage.Desk) }
    val draft = remember { mutableStateOf<InterviewDraft?>(null) }
    val conflict = remember { mutableStateOf(false) }
    val autoSaveFailed = remember { mutableStateOf(false) }
    // Raised before the coroutine launches so buttons disable on the same frame as the click.
    val busy = remember { mutableStateOf(false) }
    val writing = remember { mutableStateOf(false) }
    val pickerPrefill = remember { mutableStateOf<String?>(null) }
    // Empty means no choice yet. The start card then falls back to the first offered language.
    val launchLanguage = remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var noticeError by remember { mutableStateOf(false) }
    var confirmSubmit by remember { mutableStateOf(false) }
    var askReload by remember { mutableStateOf(false) }
    var inviteDate by remember { mutableStateOf(premiumToday()) }
    var inviteTime by remember { mutableStateOf("") }
    // One request that writes at a time: a later save must carry the revision an earlier one got.
    val saving = remember { Mutex() }
    // Remembered once so notice and its error flag are always set together by the same lambda.
    val notify: (String, Boolean) -> Unit = remember { { message, error -> notice = message; noticeError = error } }
    // Keyed on access, so a new access rebuilds run. Because every block runs under saving, a user
    // action waits for an autosave already holding the lock, and the reverse.
    val run: (suspend () -> Unit) -> Unit = remember(access) {
        { block ->
            busy.value = true
            scope.launch { runInterviewAction({ saving.withLock { block() } }, notify, busy, writing) }
        }
    }
    // Leaving an attempt saves its unsaved notes first; the move follows only once they are saved.
    val leave: (() -> Unit) -> Unit = { move ->
        run {
            leaveInterviewAttempt(
                draft.value?.takeIf { it.dirty }, notify, access, draft, targetKey, conflict, autoSaveFailed, page, model,
            )
            // If leaveInterviewAttempt throws, move is skipped and the user stays where they were.
            move()
        }
    }

    // Runs on first composition and again whenever access changes. alert is true, so a failed load
    // is rethrown into run rather than swallowed.
    LaunchedEffect(access) { run { loadInterview(access, model, targetKey, alert = true) } }
    DisposableEffect(page.value) {
        // Only the attempt page publishes leave, so outside navigation has to save notes first
        // only while an attempt is open. onDispose clears it before the next page sets its own
        // value.
        premiumLeave.value = if (page.value == InterviewPage.Attempt) leave else null
        onDispose { premiumLeave.value = null }
    }
    // Disabled on the desk so system back leaves the screen. From an attempt it goes through leave
    // with an empty follow-up, and other pages return to the desk.
    BackHandler(enabled = page.value != InterviewPage.Desk) {
        if (page.value == InterviewPage.Attempt) leave {} else page.value = InterviewPage.Desk
    }
    val current = draft.value
    // Keyed on the draft and its version, so each edit that changes the version cancels the
    // pending delay and starts a new one. Example: keystrokes at 0 s and 1 s lead to a save near
    // 2.5 s.
    LaunchedEffect(current, current?.version) {
        // No autosave without a draft, with nothing unsaved, after submission, or while a conflict
        // is showing.
        if (current == null || !current.dirty || current.submitted || conflict.value) return@LaunchedEffect
        delay(AutoSaveDelayMillis)
        // Launched apart from this effect, so a keystroke during the request cannot cancel a save
        // the server may already have made.
        scope.launch {
            saving.withLock {
                // Dirty is checked again inside the lock, since a manual save may have finished
                // while this one waited.
                if (current.dirty) autoSaveDraft(current, access, notify, draft, targetKey, conflict, autoSaveFailed, page)
            }
        }
    }

    val loaded = model.value
    val desk = pRows(loaded, "desk")
    val confirmed = pRows(loaded?.optJSONObject("lock"), "targets")
    // Four is the fallback when limits, or its targets value, is missing.
    val limit = loaded?.optJSONObject("limits")?.optInt("targets", 4) ?: 4
    val back: @Composable () -> Unit = {
        TextButton({ page.value = InterviewPage.Desk }, enabled = !busy.value, content = Labels.backToDeskLabel)
    }
    when (page.value) {
        InterviewPage.Desk -> WorkspacePage {
            PageIntro("面試準備", "按心儀課程練習面試題目及記下備註，提交後可查看示例及追問。")
            PremiumNotice(notice, noticeError)
            if (loaded == null) {
                // With no model yet, a running load shows progress and an idle or failed one
                // offers reload. The return keeps the rest of the desk from drawing without data.
                if (busy.value) {
                    WorkspaceProgress("正在載入面試練習…")
                } else {
                    Button({ run { loadInterview(access, model, targetKey, alert = true) } }, content = Labels.reloadLabel)
                }
                return@WorkspacePage
            }
            // Present only when the server reports an attempt that was not submitted. Resuming
            // opens it through the same helper as the records page.
            loaded.optJSONObject("open_attempt")?.let { open ->
                WorkspaceCard {
                    PremiumHeading("未提交的練習", pCourseName(open))
                    Button(
                        { run { openAttemptFromJson(open, access, draft, targetKey, conflict, autoSaveFailed, page) } },
                        enabled = !busy.value,
                        content = Labels.resumeAttemptLabel,
                    )
                }
            }
            WorkspaceCard {
                PremiumHeading("本年度面試課程", "${desk.size}／$limit")
                if (desk.isEmpty()) PremiumNote("先選擇要準備面試的心儀課程；確認後本年度不可更改或刪除。")
                desk.forEach { row ->
                    val key = row.pText("key")
                    val chosen = key == targetKey.value
                    HorizontalDivider()
                    // The whole row is the click target, which is why the RadioButton gets a null
                    // onClick.
                    Row(
                        Modifier.fillMaxWidth().selectable(chosen, role = Role.RadioButton) { targetKey.value = key },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(chosen, null)
                        Column(Modifier.weight(1f)) {
                            Text(pCourseName(row), fontWeight = FontWeight.SemiBold)
                            PremiumNote(pCourseMeta(row, language, copy))
                            Labels.targetArrangement(row, chosen)
                        }
                    }
                }
                // The add button disappears once the desk holds as many targets as the limit.
                if (desk.size < limit) {
                    OutlinedButton({ run { openInterviewPicker(access, model, targetKey, pickerPrefill, page) } }, enabled = !busy.value) {
                        Text(if (desk.isEmpty()) "選擇面試課程" else "新增面試課程")
                    }
                }
            }
            // With no desk row matching the chosen key, for example before any target is locked,
            // the start card is hidden.
            val target = desk.firstOrNull { it.pText("key") == targetKey.value }
            if (target != null) {
                WorkspaceCard {
                    val languages = pStrings(loaded.optJSONArray("languages"))
                    val englishOnly = target.optBoolean("english_only")
                    // A stored language is kept only while it is still offered. Example: languages
                    // [zh, en] and an empty choice give zh, and no languages give the empty
                    // string.
                    val chosenLanguage = launchLanguage.value.takeIf { it in languages } ?: languages.firstOrNull().orEmpty()
                    // English-only targets hide the menu, but the chosen language and the flag are
                    // still passed to the start.
                    if (!englishOnly) {
                        PremiumMenu("練習語言", chosenLanguage, languages.map { it to interviewLanguage(it) }, !busy.value) {
                            launchLanguage.value = it
                        }
                    }
                    Button(
                        {
                            // The fallback shown in the menu is written back so the start uses the
                            // language the user saw.
                            launchLanguage.value = chosenLanguage
                            run { startAttemptAndApply(englishOnly, access, targetKey, launchLanguage, draft, conflict, autoSaveFailed, page, model) }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        content = Labels.startPracticeLabel,
                    )
                }
            }
            // The records page opens only after loadArchive returns without throwing.
            OutlinedButton(
                { run { loadArchive(access, archive); page.value = InterviewPage.Records } },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
                content = Labels.recordsLabel,
            )
            if (desk.isNotEmpty()) {
                OutlinedButton({ page.value = InterviewPage.Invitation }, Modifier.fillMaxWidth(), enabled = !busy.value, content = Labels.recordInvitationLabel)
            }
            TextButton(onCalendar, content = Labels.admissionCalendarLabel)
        }
        InterviewPage.Picker -> {
            // Locked keys are kept out of the selectable rows. The remaining slots are limit minus
            // confirmed count, so a limit of 4 with 1 confirmed leaves 3.
            val lockedKeys = confirmed.map { it.pText("key") }.toSet()
            PremiumCoursePicker(
                if (confirmed.isEmpty()) "選擇面試課程" else "新增面試課程",
                pRows(loaded, "catalogue"),
                limit - confirmed.size,
                remember(lockedKeys) { { row: JSONObject -> row.pText("key") !in lockedKeys } },
                copy.format("已確認的面試課程本年度不可更改或刪除。你可分次新增，最多確認 {0} 個。", limit),
                { _, _ -> },
                busy.value,
                if (noticeError) notice else "",
                { page.value = InterviewPage.Desk },
                { chosen -> run { confirmInterviewTargets(chosen, access, confirmed, notify, model, targetKey, page) } },
                pickerPrefill.value.orEmpty(),
            )
        }
        InterviewPage.Attempt -> {
            // With no open draft this returns from NativeInterview itself, so nothing is drawn for
            // the attempt page.
            val attempt = current ?: return
            // An index out of range yields an empty question, so its id and note are both empty
            // strings.
            val question = attempt.questions.getOrNull(attempt.index) ?: JSONObject()
            val id = question.pText("id")
            val note = attempt.notes[id].orEmpty()
            // A dirty draft is saved before moving, and the move runs only after that save
            // succeeds. A clean draft moves at once.
            val move = { to: Int ->
                if (attempt.dirty) {
                    run { saveThenProceed(attempt, { attempt.move(to) }, access, notify, draft, targetKey, conflict, autoSaveFailed, page) }
                } else {
                    attempt.move(to)
                }
            }
            val save = { run { saveInterviewNotes(attempt, notify, access, draft, targetKey, conflict, autoSaveFailed, page) } }
            WorkspacePage {
                TextButton({ leave {} }, enabled = !busy.value, content = Labels.leaveAttemptLabel)
                // The index is shown one-based, so index 0 of 5 reads as question 1 of 5.
                PremiumHeading(question.pText("text"), copy.format("第 {0} 題，共 {1} 題", attempt.index + 1, attempt.questions.size))
                PremiumNotice(notice, noticeError)
                if (conflict.value) {
                    PremiumNotice("這組練習已有較新的儲存版本，本頁的修改未能儲存。", error = true)
                    Button({ askReload = true }, enabled = !busy.value, content = Labels.loadSavedVersionLabel)
                }
                // Each keystroke goes into the draft through put. That changes what the autosave
                // effect and the dirty-gated buttons see.
                OutlinedTextField(
                    value = note,
                    onValueChange = { attempt.put(id, it) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    enabled = !attempt.submitted,
                    label = Labels.noteFieldLabel,
                    placeholder = Labels.noteFieldPlaceholder,
                    supportingText = { Text("${note.codePointCount(0, note.length)} / 4000", localize = false) },
                )
                // After a failed autosave the retry button replaces the save button, even on a
                // submitted attempt.
                if (autoSaveFailed.value) {
                    OutlinedButton(save, enabled = !busy.value, content = Labels.retrySaveNotesLabel)
                } else if (!attempt.submitted) {
                    OutlinedButton(save, enabled = !busy.value && attempt.dirty, content = Labels.savePageNotesLabel)
                }
                // Example answers, points and follow-ups are only shown once the attempt is
                // submitted.
                if (attempt.submitted) {
                    WorkspaceCard {
                        PremiumHeading("示例")
                        Text(question.pText("example"))
                        pNotes(question.optJSONArray("points")).forEach { PremiumNote("• $it") }
                        PremiumHeading("追問")
                        pNotes(question.optJSONArray("follow_ups")).forEach { Text(it) }
                    }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    // Previous stops at the first question and next at the last; both stay off
                    // while a request runs.
                    TextButton({ move(attempt.index - 1) }, enabled = !busy.value && attempt.index > 0, content = Labels.previousQuestionLabel)
                    TextButton(
                        { move(attempt.index + 1) },
                        enabled = !busy.value && attempt.index < attempt.questions.size - 1,
                        content = Labels.nextQuestionLabel,
                    )
                }
                if (!attempt.submitted) {
                    Button({ confirmSubmit = true }, Modifier.fillMaxWidth(), enabled = !busy.value, content = Labels.submitLabel)
                }
            }
            if (confirmSubmit) {
                AlertDialog(
                    onDismissRequest = { confirmSubmit = false },
                    confirmButton = {
                        TextButton(
                            {
                                // The dialog closes before the request so it cannot be confirmed
                                // twice while busy.
                                confirmSubmit = false
                                run {
                                    try {
                                        // Submitting carries the notes as they stand, under the
                                        // same revision check as a save.
                                        val submitted = getAttempt(access.post("submit", attempt.payload()))
                                        // The submitted attempt replaces the draft, which clears
                                        // conflict and retry and locks the note field.
                                        applyAttempt(draft, targetKey, conflict, autoSaveFailed, page, submitted)
                                        notify("已提交，可查看每題的示例、要點及追問。", false)
                                    } catch (failure: PremiumFailure) {
                                        if (failure.status == 409) conflict.value = true
                                        throw failure
                                    }
                                }
                            },
                            content = Labels.confirmSubmitLabel,
                        )
                    },
                    dismissButton = { TextButton({ confirmSubmit = false }, content = Labels.continuePracticeLabel) },
                    title = Labels.submitDialogTitle,
                    text = Labels.submitDialogText,
                )
            }
            if (askReload) {
                AlertDialog(
                    onDismissRequest = { askReload = false },
                    confirmButton = {
                        TextButton(
                            {
                                askReload = false
                                // Loading the saved version is left to reopenSavedVersion, run
                                // under the same lock as saves.
                                run { reopenSavedVersion(attempt, notify, access, draft, targetKey, conflict, autoSaveFailed, page) }
                            },
                            content = Labels.confirmReloadLabel,
                        )
                    },
                    dismissButton = { TextButton({ askReload = false }, content = Labels.cancelReloadLabel) },
                    title = Labels.reloadDialogTitle,
                    text = Labels.reloadDialogText,
                )
            }
        }
        InterviewPage.Records -> WorkspacePage {
            back()
            // Rows come from the archive loaded when the user opened this page. Nothing here
            // refreshes it.
            val records = pRows(archive.value, "records")
            PremiumHeading("我的練習", copy.format("共 {0} 次", records.size))
            PremiumNotice(notice, noticeError)
            if (records.isEmpty()) PremiumNote("暫未有練習紀錄。")
            records.forEach { row ->
                WorkspaceCard {
                    Text(pCourseName(row), fontWeight = FontWeight.SemiBold)
                    // Any state other than submitted is shown as not submitted, followed by the
                    // update time.
                    PremiumNote(listOf(if (row.pText("state") == "submitted") "已提交" else "未提交", row.pText("updated_at")).joinToString(" · "))
                    TextButton(
                        { run { openAttemptFromJson(row, access, draft, targetKey, conflict, autoSaveFailed, page) } },
                        enabled = !busy.value,
                    ) { Text("查看練習") }
                }
            }
        }
        InterviewPage.Invitation -> WorkspacePage {
            back()
            PageIntro("記錄面試通知", "記下面試日期及時間，會加入你的升學日曆。")
            PremiumNotice(notice, noticeError)
            // Choosing a course here also changes the target chosen on the desk, since both use
            // targetKey.
            PremiumMenu("面試課程", targetKey.value, desk.map { it.pText("key") to pCourseName(it) }, !busy.value) { targetKey.value = it }
            PremiumDate("面試日期", inviteDate, !busy.value) { inviteDate = it }
            OutlinedTextField(
                value = inviteTime,
                onValueChange = { inviteTime = it.take(5) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                singleLine = true,
                label = { Text("面試時間（HH:MM，選填）") },
            )
            Button(
                {
                    // The time is trimmed and may be empty, since the field is optional. The date
                    // is sent as its toString form.
                    val fields = JSONObject().put("target_key", targetKey.value).put("date", inviteDate.toString()).put("time", inviteTime.trim())
                    run { postInvitationAndReload(access, fields, notify, model, targetKey, page) }
                },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && targetKey.value.isNotEmpty(),
                content = Labels.recordInvitationLabel,
            )
        }
    }
}
