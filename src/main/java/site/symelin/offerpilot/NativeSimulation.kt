/*
 * Runs the mock-exam simulation workspace: a Compose screen that loads the planning model through
 * PremiumAccess, lets the user lock target courses, record mock-exam grades, open a saved exam to
 * see per-target results, and export those results as a PDF. NativeSimulation owns the shared
 * MutableState holders (model, exam list, selected exam, result view, report, running and
 * invalid-version flags) and passes the holders themselves down to the page composables and
 * suspend actions, which write them back. Each composition shows one page, picked in order: an
 * open report, the course picker, a selected exam's detail, else the overview. Results come from
 * calculateSimulation, which cross-checks lock, exam, advice and JUPAS responses by ids and target
 * keys before pairing each locked key with its course and result. Opened details and PDF exports
 * are checked with verifySimulation against the access's cycle and analysis release, and
 * simulationPdf paints the same view onto paged A4 output.
 */
package site.symelin.offerpilot

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used in two places: as the picker description when courses can be added, and as the overview
 * note once at least one course is confirmed.
 */
private const val simulationAnnualWarning = "已確認的課程本年度不可更改或刪除。你可分次新增，最多確認 4 個。"

/**
 * Maps a stored grade index to its label: 0 gives U and 7 gives 5**. Anything outside 0..7,
 * including the -1 that mockSubjectResult uses for a missing score, falls back to the unverifiable
 * label.
 */
internal fun grade(value: Int) =
    examGradeLabels.getOrNull(value) ?: "未能核對"

/**
 * The list position is the stored grade value, because the menus store indices. Reordering this
 * list would change how grade() and the refill button read every stored grade.
 */
private val examGradeLabels = listOf("U", "1", "2", "3", "4", "5", "5*", "5**")

/**
 * -1 is the placeholder entry. Every other entry uses its label's index as its value, so 5* is
 * stored as 6.
 */
private val examGradeOptions =
    listOf(-1 to "請選等級") + examGradeLabels.mapIndexed { i, v -> i to v }

/**
 * Anchored at the start, so containsMatchIn tests only the prefix. For example HKU:JS1234 matches,
 * while HKU:OTHER or XHKU:JS1 do not.
 */
internal val jupasSimulationKey =
    Regex("^(HKU|CUHK|HKUST|CITYU|HKBU|POLYU|LU|EDUHK):JS")

// An explicit simulation_mode wins; otherwise JUPAS targets are simulated and the rest are informational.
internal fun JSONObject.simulationMode(): String =
    pText(this, "simulation_mode").ifEmpty {
        when {
            // A row counts as JUPAS when its channel is JUPAS or its key or target text matches
            // jupasSimulationKey. Among those rows, only data_status historical_reference gives
            // historical; any other status, an empty one included, gives current.
            pText(this, "channel") == "JUPAS" ||
                jupasSimulationKey.containsMatchIn(pText(this, "key", "target")) ->
                if (pText(this, "data_status") == "historical_reference") "historical" else "current"
            else -> "information"
        }
    }

/**
 * Every mode other than current or historical falls to the pending-verification label. That covers
 * information and any unknown explicit mode.
 */
private fun JSONObject.modeLabel() = when (simulationMode()) {
    "current" -> "當年模擬"
    "historical" -> "往年參考"
    else -> "要求待核實"
}

/**
 * Reads the year from these candidate fields in the listed order. SimulationPickerDetails drops
 * the year from its line when the result is empty.
 */
internal fun JSONObject.simulationYear(): String = pText(
    this,
    "reference_year",
    "requirements_year",
    "academic_year",
    "admission_year",
    "source_year"
)

/**
 * Prefers the key of a nested target object. When target is not an object, the target field is
 * read as text. Both result shapes therefore yield the same key, which calculateSimulation uses to
 * match rows to locked keys.
 */
internal fun JSONObject.targetKey(): String =
    optJSONObject("target")?.let { pText(it, "key") } ?: pText(this, "target")

/**
 * The locked target keys in their stored order. calculateSimulation returns its results in this
 * same order.
 */
private fun JSONObject.simulationKeys() = pStrings(optJSONArray("target_keys"))

// The plain forms the other pieces call them by.
@JvmName("simulationModeOf")
internal fun simulationMode(row: JSONObject) = row.simulationMode()

/**
 * Each wrapper has the same JVM signature as the extension it calls, a static taking one
 * JSONObject. The JvmName renames it so the two declarations do not clash on the platform.
 */
@JvmName("simulationYearOf")
internal fun simulationYear(row: JSONObject) = row.simulationYear()

@JvmName("targetKeyOf")
internal fun targetKey(row: JSONObject) = row.targetKey()

@JvmName("simulationKeysOf")
private fun simulationKeys(lock: JSONObject) = lock.simulationKeys()

@JvmName("verifySimulationOf")
private fun verifySimulation(record: JSONObject, access: PremiumAccess) = record.verifySimulation(access)

/** A course's name in the page's language: its English name on an English page, else the fallback translated. */
internal fun courseDisplayName(row: JSONObject?, language: AppLanguage, copy: AppTextCatalog, fallback: String): String =
    pText(row, "name_en").takeIf { language == AppLanguage.English && it.isNotEmpty() } ?: copy.translate(fallback)

/**
 * Returns NaN both for a missing key and for an explicit JSON null. Callers test isFinite rather
 * than receiving a misleading 0.
 */
internal fun JSONObject.pNumber(key: String) =
    if (isNull(key)) Double.NaN else optDouble(key, Double.NaN)

/**
 * Formats with two decimals under Locale.ROOT, so the decimal mark is always a dot. It then trims
 * trailing zeros and a dangling point: 3.50 becomes 3.5, 4.00 becomes 4 and 0.00 becomes 0. NaN
 * and infinities show the fallback text instead.
 */
internal fun number(value: Double) =
    if (!value.isFinite()) "未能計算"
    else String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')

/**
 * Throws 409 when the record's admission cycle or analysis release differs from the access's
 * values. It also throws when the access has no analysis id at all, so two empty release ids never
 * count as a match.
 */
private fun JSONObject.verifySimulation(access: PremiumAccess) {
    if (
        pText(this, "admission_cycle") != access.cycle ||
        pText(this, "analysis_release_id") != access.analysisId ||
        access.analysisId.isEmpty()
    ) {
        throw PremiumFailure(409, "分析版本已更新，請返回升學規劃重新載入後再試。")
    }
}

/**
 * Builds the result view for one exam from a loaded detail body. Non-JUPAS keys take their rows
 * from pathway_advice, which must belong to this exam, lock and analysis release and cover exactly
 * those keys. JUPAS keys go to simulateJupas with the baseline and mock scores, and its answer
 * must cover them exactly too. Any mismatch throws 409, so a partial view is never returned.
 */
private suspend fun calculateSimulation(
    body: JSONObject,
    exam: JSONObject,
    simulateJupas: (suspend (JSONObject) -> JSONObject)?
): SimulationView {
    // Without a lock there are no targets to simulate, so the caller gets a 409 rather than an
    // empty view.
    val lock = body.optJSONObject("lock") ?: throw PremiumFailure(409, "請核對本年度心儀課程。")
    val keys = lock.simulationKeys()
    val advice = body.optJSONObject("pathway_advice") ?: JSONObject()
    // The keys are split by pattern. For example, locked keys [HKU:JS1, OTHER:X] give jupasKeys
    // [HKU:JS1] and informationKeys [OTHER:X].
    val jupasKeys = keys.filter { jupasSimulationKey.containsMatchIn(it) }
    val informationKeys = keys.filterNot { it in jupasKeys }
    val informationItems = pRows(advice, "results")
    // A single failure instance is built here and thrown by every consistency check below.
    val adviceMismatch = PremiumFailure(409, "課程建議與本次模擬資料不符，請重新載入。")

    if (
        pText(advice, "exam_id") != pText(exam, "id") ||
        pText(advice, "target_lock_id") != pText(lock, "id") ||
        pText(advice, "analysis_release_id") != pText(body, "analysis_release_id")
    ) throw adviceMismatch
    // The advice must cover the information keys exactly, so both the set and the size are
    // compared. Keys [A, A] against advice for [A] have equal sets but sizes 2 and 1, so this
    // throws.
    val adviceKeys = informationItems.map(JSONObject::targetKey)
    if (adviceKeys.toSet() != informationKeys.toSet() || informationItems.size != informationKeys.size) {
        throw adviceMismatch
    }

    // With no JUPAS keys the remote call is skipped, so a null simulateJupas fails only when it is
    // actually needed.
    val jupasItems =
        if (jupasKeys.isEmpty()) emptyList()
        else if (simulateJupas == null) {
            throw PremiumFailure(503, "八大聯招分析暫時無法使用，請返回工作區再試。")
        } else {
            // Each object is copied by re-parsing its JSON text, so removing english_literature
            // leaves the lock's and the exam's own objects untouched.
            val payload = JSONObject()
                .put("baseline", JSONObject(checkNotNull(lock.optJSONObject("baseline")).toString()).apply {
                    optJSONObject("scores")?.remove("english_literature")
                })
                .put("mock_scores", JSONObject(checkNotNull(exam.optJSONObject("scores")).toString()).apply {
                    remove("english_literature")
                })
                .put("targets", JSONArray(jupasKeys))
            pRows(simulateJupas(payload), "results")
        }
    // The JUPAS answer gets the same exact-coverage rule as the advice. When jupasKeys is empty,
    // both sides are empty and the check passes.
    val jupasResultKeys = jupasItems.map(JSONObject::targetKey)
    if (jupasItems.size != jupasKeys.size || jupasResultKeys.toSet() != jupasKeys.toSet()) {
        throw adviceMismatch
    }

    // Course info is looked up from the lock's targets by key. If two targets share a key,
    // associateBy keeps the later one.
    val infoByKey = pRows(lock, "targets").associateBy { pText(it, "key") }
    // Both result lists have already passed the coverage checks, so each locked key has exactly
    // one row in this index.
    val resultsByKey = (jupasItems + informationItems).associateBy(JSONObject::targetKey)
    // Output order follows the lock's keys, not the order of the responses. A key missing from the
    // lock's targets also throws.
    return SimulationView(lock, exam, keys.map {
        SimulationResult(infoByKey[it] ?: throw adviceMismatch, resultsByKey[it] ?: throw adviceMismatch)
    })
}

/**
 * A subject code with its Chinese and English labels. hidden defaults to false; in
 * NativeExamInputs only math sets it.
 */
internal data class NativeExamInput(
    val key: String,
    val zh: String,
    val en: String,
    val hidden: Boolean = false,
)

private data class NativePickerCourse(
    val id: String,
    val university: String,
    val code: String,
    val name: String,
    val nameZh: String,
    val subjectChoices: List<String>,
    val groups: List<Int>,
    val slots: Int,
)

/**
 * These keys also serve as the lookup keys of NativePickerSubjectLabels. Math is the one entry
 * flagged hidden.
 */
private val NativeExamInputs = listOf(
    NativeExamInput("chinese", "中文", "Chinese"),
    NativeExamInput("english", "英文", "English"),
    NativeExamInput("math", "數學", "Mathematics", hidden = true),
    NativeExamInput("math_m1", "延伸（M1）", "M1"),
    NativeExamInput("math_m2", "延伸（M2）", "M2"),
    NativeExamInput("liberal", "通識教育", "Liberal Studies"),
    NativeExamInput("chinese_culture", "中國文化", "Chinese Culture"),
    NativeExamInput("eng_lit", "英國語文", "English Literature"),
    NativeExamInput("eng_tour", "旅遊與款待", "Tourism & Hospitality Studies"),
    NativeExamInput("history", "歷史", "History"),
    NativeExamInput("chinese_history", "中國歷史", "Chinese History"),
    NativeExamInput("geography", "地理", "Geography"),
    NativeExamInput("ict", "資訊與通訊科技", "ICT"),
    NativeExamInput("economics", "經濟", "Economics"),
    NativeExamInput("accounting", "會計", "Accounting"),
    NativeExamInput("business", "企業管理", "Business Management"),
    NativeExamInput("bafs", "企業、會計與財務概論", "BAFS"),
    NativeExamInput("physics", "物理", "Physics"),
    NativeExamInput("chemistry", "化學", "Chemistry"),
    NativeExamInput("biology", "生物", "Biology"),
    NativeExamInput("combined_sci", "應用科學組合", "Combined Science"),
    NativeExamInput("visual_arts", "視覺藝術", "Visual Arts"),
    NativeExamInput("design", "設計與應用科技", "D&AT"),
    NativeExamInput("pe", "體育", "PE"),
    NativeExamInput("chinese_music", "中國音樂", "Chinese Music"),
    NativeExamInput("music", "音樂", "Music"),
    NativeExamInput("religion", "宗教", "Religious Studies"),
    NativeExamInput("citizenship", "公民與社會發展", "C&SD"),
    NativeExamInput("other_lang", "其他語言（韓/日/法/西/德）", "Other Languages"),
)

/**
 * Maps each key to its Chinese label. associate would keep the last entry for a repeated key, but
 * every key in NativeExamInputs is distinct.
 */
private val NativePickerSubjectLabels = NativeExamInputs.associate { it.key to it.zh }

/** Native JUPAS simulation workspace. */
@Composable
internal fun NativeSimulation(
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    onPlanning: () -> Unit,
) {
    // This scope is cancelled when the composable leaves composition, so actions launched through
    // run stop with the screen.
    val scope = rememberCoroutineScope()
    val copy = LocalAppCopy.current
    val language = LocalAppLanguage.current
    // Held as states too: the simulation's actions write them through their holders.
    val modelState = remember { mutableStateOf<JSONObject?>(null) }
    var model by modelState
    val examsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var exams by examsState
    val resultState = remember { mutableStateOf<SimulationView?>(null) }
    var result by resultState
    // A language switch discards the report shown in the old language.
    val reportState = remember(language) { mutableStateOf<NativeAnalysisReport?>(null) }
    var report by reportState
    val selectedExamState = remember { mutableStateOf<JSONObject?>(null) }
    var selectedExam by selectedExamState
    val pickerOpenState = remember { mutableStateOf(false) }
    var pickerOpen by pickerOpenState
    val runningState = remember { mutableStateOf(false) }
    var running by runningState
    val invalidVersionState = remember { mutableStateOf(false) }
    var invalidVersion by invalidVersionState
    // The status text and whether its notice is shown. They change only through showStatus and the
    // dismiss lambdas passed to the pages.
    var status by remember { mutableStateOf("") }
    var statusOpen by remember { mutableStateOf(false) }
    var legacyToken by remember { mutableStateOf("") }
    var premium by remember { mutableStateOf(premiumToday()) }
    // Remembered here and handed to the overview as the same map, so its entries survive
    // recomposition.
    val selectedCourseIds = remember { mutableStateMapOf<String, Boolean>() }

    // Remembered once, so exports and actions all share one lambda instance. It writes through the
    // delegated states, so every call updates the current status.
    val showStatus: (String, Boolean) -> Unit = remember {
        { message, open ->
            status = message
            statusOpen = open
        }
    }

    // The JSON export fetches the legacy-export endpoint. Its fetcher is remembered per access, so
    // a new access gets a new fetcher.
    val exportJson = rememberPremiumExport(
        "application/json",
        showStatus,
        remember(access) { { access.get(suffix = "/legacy-export") } },
    )

    val exportPdf = rememberPremiumExport(
        "application/pdf",
        showStatus,
        remember(access) {
            {
                // result is read when the export runs, not when the lambda is built, so it sees
                // the view open at that moment. With none open it throws 409; otherwise
                // verifySimulationReport must pass.
                val view = result ?: throw PremiumFailure(409, "請重新開啟本次模擬。")
                verifySimulationReport(access, view)
            }
        },
    )

    // Sets running before handing the block to runPremiumAction, which also gets runningState.
    // Unlike onRunClick it does not return early when already running; the pages disable their
    // buttons with the running flag instead.
    val run: (suspend () -> Unit) -> Unit = remember(scope, access) {
        { block ->
            scope.launch {
                running = true
                runPremiumAction(access, block, showStatus, runningState)
            }
        }
    }

    // Runs once per entry into composition. It loads the model and clears any selected exam and
    // result. The version flag is reset only after a successful get, because a throw skips the
    // following lines.
    LaunchedEffect(Unit) {
        run {
            val loaded = access.get()
            invalidVersion = false
            model = loaded
            exams = pRows(loaded, "exams")
            selectedExam = null
            result = null
        }
    }

    val value = model
    val exposedCourseLock = value?.optJSONObject("lock")

    // Keyed on the model object, so rows are re-extracted only when a new model is stored.
    val subjects = remember(value) { value?.let { pRows(it, "subjects") }.orEmpty() }
    val lockedCourses = remember(exposedCourseLock) { exposedCourseLock?.let { pRows(it, "targets") }.orEmpty() }
    val coursePool = remember(value) { value?.let { pRows(it, "catalogue") }.orEmpty() }

    val view = result
    val latestReport = report
    val exam = selectedExam
    val saveReady = exposedCourseLock != null
    // Open slots are the limit's targets value (4 when absent) minus the locked courses, so 4 with
    // 3 locked gives 1. With no limits object the count is 0, and with more locked courses than
    // the limit it goes negative.
    val freeCourseCapacity = value?.optJSONObject("limits")?.let { it.optInt("targets", 4) - lockedCourses.size } ?: 0
    // Adding courses needs a confirmed baseline, its subjects and a current model version.
    val addCourseEnabled = value?.optJSONObject("baseline") != null && subjects.isNotEmpty() && !invalidVersion

    // Page precedence starts here. Each branch returns after composing its page, so only one page
    // appears at a time.
    latestReport?.let { completed ->
        val closeReport = {
            report = null
            showStatus("", false)
        }
        // Back on the report page closes the report and clears the status, the same as its back
        // button.
        BackHandler(onBack = closeReport)
        WorkspacePage {
            reportPage(
                closeReport,
                exam,
                exportPdf,
                completed,
                status,
                statusOpen,
                { statusOpen = false },
            )
        }
        return
    }

    // The title follows addCourseEnabled first and saveReady second.
    if (pickerOpen) {
        val title = if (!addCourseEnabled) {
            "瀏覽心儀課程"
        } else if (saveReady) {
            "新增心儀課程"
        } else {
            "選擇心儀課程"
        }
        // The picker gets maximum 0 while adding is disabled, and the open slot count otherwise.
        val maximum = if (addCourseEnabled) freeCourseCapacity else 0
        // Every course passes this filter. It is remembered so the picker receives one stable
        // instance.
        val rules: (JSONObject) -> Boolean = remember { { true } }
        val description = if (addCourseEnabled) {
            simulationAnnualWarning
        } else {
            "確認升學規劃的基準成績後，即可選擇心儀課程及儲存模擬考成績。"
        }
        val closePicker = {
            pickerOpen = false
            showStatus("", false)
        }
        // Rebuilt when run, the lock, access or saveReady changes, so the submit always sees
        // current values. The state holders are passed whole so the submit can write them.
        val addCourses: (List<JSONObject>) -> Unit = remember(run, exposedCourseLock, access, saveReady) {
            { courses ->
                run {
                    annualTargetsSubmit(
                        courses, exposedCourseLock, access, saveReady, showStatus,
                        invalidVersionState, resultState, selectedExamState, modelState, examsState, pickerOpenState,
                    )
                }
            }
        }
        PremiumCoursePicker(
            title,
            coursePool,
            maximum,
            rules,
            description,
            { _, _ -> },
            running,
            status,
            closePicker,
            addCourses,
        )
        return
    }

    if (exam != null) {
        val closeDetail = {
            selectedExam = null
            result = null
            showStatus("", false)
        }
        // Back is ignored while an action runs, so the detail cannot close under a running open or
        // export.
        BackHandler { if (!running) closeDetail() }
        WorkspacePage {
            detailPage(
                closeDetail,
                selectedExamState,
                view,
                run,
                access,
                simulateJupas,
                running,
                status,
                statusOpen,
                { statusOpen = false },
                subjects,
                copy,
                language,
                examsState,
                invalidVersionState,
                resultState,
                reportState,
                modelState,
            )
        }
        return
    }

    WorkspacePage {
        overviewPage(
            value,
            exposedCourseLock,
            run,
            access,
            subjects,
            status,
            statusOpen,
            { statusOpen = false },
            invalidVersionState,
            runningState,
            view,
            examsState,
            lockedCourses,
            freeCourseCapacity,
            addCourseEnabled,
            saveReady,
            onPlanning,
            language,
            copy,
            simulateJupas,
            legacyToken,
            { token -> legacyToken = token },
            premium,
            { updated -> premium = updated },
            selectedCourseIds,
            showStatus,
            exportJson,
            selectedExamState,
            resultState,
            modelState,
            pickerOpenState,
        )
    }
}

/** The simulation's PDF open for saving: the report piece's page under the overview's status. */
@Composable
private fun ColumnScope.reportPage(
    onBack: () -> Unit,
    selected: JSONObject?,
    saveReport: (String, ByteArray) -> Unit,
    report: NativeAnalysisReport,
    status: String,
    statusOpen: Boolean,
    onDismiss: () -> Unit,
) = workspaceContent(onBack, selected, saveReport, report, statusOpen, status)

/**
 * One mock exam: its grades, then each target's result and advice. An exam opened from the list
 * has no results yet, so they are worked out once on arrival; a recorded exam brings its own.
 */
@Composable
private fun ColumnScope.detailPage(
    onBack: () -> Unit,
    selectedExam: MutableState<JSONObject?>,
    view: SimulationView?,
    run: (suspend () -> Unit) -> Unit,
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    running: Boolean,
    status: String,
    statusOpen: Boolean,
    onDismiss: () -> Unit,
    subjects: List<JSONObject>,
    copy: AppTextCatalog,
    language: AppLanguage,
    exams: MutableState<List<JSONObject>>,
    invalidVersion: MutableState<Boolean>,
    result: MutableState<SimulationView?>,
    report: MutableState<NativeAnalysisReport?>,
    model: MutableState<JSONObject?>,
) {
    // Nothing is drawn once the selection has been cleared.
    val exam = selectedExam.value ?: return
    // Opening always runs through run, so it shares the running flag and status handling with the
    // other actions.
    val open = { run { openSelectedExam(exam, access, simulateJupas, selectedExam, result, model, invalidVersion, exams) } }
    // Keyed on the exam, so choosing another exam triggers again. It opens only when there is no
    // view yet and nothing is running.
    LaunchedEffect(exam) { if (view == null && !running) open() }
    TextButton(onClick = onBack, enabled = !running, content = backToScoreSimulation)
    PageIntro(pText(exam, "name"), pText(exam, "exam_date"), false)
    PremiumNotice(status, statusOpen)
    WorkspaceCard { mockResultsCard(exam, subjects, access, copy) }
    // With no view yet, show progress while running, or a retry button that calls the same open
    // lambda.
    if (view == null) {
        if (running) PremiumNotice("正在核對成績與課程要求…")
        else OutlinedButton(onClick = open, content = retryAnalysis)
        return
    }
    // One card per result, in the order calculateSimulation returned them, which is the lock's key
    // order.
    for (item in view.results) SimulationResultCard(item, access.cycle)
    // The export writes into the report holder. Once that holder is set, NativeSimulation shows
    // the report page instead of this detail.
    Button(
        onClick = { run { exportSimulationPdf(access, view, exam, subjects, language, copy, report) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !running,
        content = previewSimulationPdf,
    )
}

/**
 * The overview: the year's targets, the form for a new mock exam once targets are locked, the
 * saved exams (newest first, earlier ones a page at a time) and the earlier version's backup.
 */
@Composable
private fun <P> ColumnScope.overviewPage(
    model: JSONObject?,
    lock: JSONObject?,
    run: (suspend () -> Unit) -> Unit,
    access: PremiumAccess,
    subjects: List<JSONObject>,
    status: String,
    statusOpen: Boolean,
    onDismiss: () -> Unit,
    invalidVersion: MutableState<Boolean>,
    running: MutableState<Boolean>,
    view: SimulationView?,
    exams: MutableState<List<JSONObject>>,
    lockedCourses: List<JSONObject>,
    freeCourseCapacity: Int,
    addCourseEnabled: Boolean,
    saveReady: Boolean,
    onPlanning: () -> Unit,
    language: AppLanguage,
    copy: AppTextCatalog,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    legacyToken: String,
    onLegacyToken: (String) -> Unit,
    premium: P,
    onPremium: (P) -> Unit,
    selectedCourseIds: SnapshotStateMap<String, Boolean>,
    showStatus: (String, Boolean) -> Unit,
    exportJson: (String, ByteArray) -> Unit,
    selectedExam: MutableState<JSONObject?>,
    result: MutableState<SimulationView?>,
    modelState: MutableState<JSONObject?>,
    choosing: MutableState<Boolean>,
) {
    PageIntro("成績模擬", "按本次模擬考成績，查看心儀課程的申請要求及提分建議。")
    PremiumNotice(status, statusOpen)
    // Before a model exists, show a loading notice or a reload button. The planning link appears
    // only after a version mismatch.
    if (model == null) {
        if (running.value) PremiumNotice("正在載入成績模擬…")
        else OutlinedButton(onClick = { run { loadSelectedExam(access, invalidVersion, result, selectedExam, modelState, exams) } }, content = reload)
        if (invalidVersion.value) OutlinedButton(onClick = onPlanning, content = goToPlanning)
        return
    }
    WorkspaceCard {
        SimulationWorkspaceContent(
            lockedCourses, freeCourseCapacity, model, model.optJSONObject("baseline") != null, { choosing.value = true },
            addCourseEnabled, run, access, language, copy, running,
            invalidVersion, result, selectedExam, modelState, exams, choosing,
        )
    }
    // The entry form needs both a lock and subjects. Its states are remembered inside this branch,
    // so Compose drops them whenever the branch leaves composition.
    if (lock != null && subjects.isNotEmpty()) {
        val examName = remember { mutableStateOf("") }
        // Starts at today's date the first time the form is composed.
        val examDate = remember { mutableStateOf(LocalDate.now()) }
        val grades = remember { mutableStateMapOf<String, Int>() }
        // Four text holders, passed through as the form's last four text states.
        val unused = remember { List(4) { mutableStateOf("") } }
        WorkspaceCard {
            ExamInputSection(
                subjects, { showStatus(it, true) }, access, lock, { _, _ -> }, examName, running, examDate, language, grades,
                { _, target ->
                    run {
                        nativeSimulationRecordExam(
                            access, target, showStatus, subjects, grades, examName, examDate,
                            invalidVersion, result, selectedExam, modelState, exams, simulateJupas,
                        )
                    }
                },
                unused[0], unused[1], unused[2], unused[3], exams,
            )
        }
    }
    WorkspaceCard {
        // The count comes from the model's exam_count, not from the loaded rows, so it can exceed
        // the rows shown before earlier pages are loaded.
        PremiumHeading("模擬考紀錄", copy.format("共 {0} 次", model.optInt("exam_count").toString()))
        if (exams.value.isEmpty()) PremiumNote("儲存第一次模擬考成績後，可在這裏重看分析。")
        for (exam in exams.value) {
            HorizontalDivider()
            Text(pText(exam, "name"), fontWeight = FontWeight.SemiBold)
            PremiumNote(pText(exam, "exam_date"))
            // Clearing the result before selecting makes detailPage open this exam fresh.
            TextButton(onClick = { result.value = null; selectedExam.value = exam }, enabled = !running.value, content = viewScoresAndAdvice)
        }
        // The paging button appears only when the model's pagination holds a non-empty next_before
        // cursor, which is handed to loadBefore.
        model.optJSONObject("pagination")?.let { pText(it, "next_before") }?.takeIf(String::isNotEmpty)?.let { before ->
            OutlinedButton(
                onClick = { run { loadBefore(before, access, invalidVersion, result, selectedExam, modelState, exams) } },
                enabled = !running.value,
                content = loadEarlierRecords,
            )
        }
    }
    // The legacy backup card appears only when legacy_count is positive.
    if (model.optInt("legacy_count") > 0) {
        WorkspaceCard {
            PremiumHeading("舊版成績模擬")
            OutlinedButton(onClick = { run { exportLegacyBackup(access, exportJson) } }, enabled = !running.value, content = saveOldRecords)
        }
    }
}

/** The save button hands the targets' lock on to the page's record request, which reads the form itself. */
private fun saveSimulation(
    onMessage: (String) -> Unit,
    access: PremiumAccess,
    lock: JSONObject,
    onRequest: (String, JSONObject) -> Unit,
    subjects: List<JSONObject>,
    grades: SnapshotStateMap<String, Int>,
    name: MutableState<String>,
    date: MutableState<LocalDate>,
    extra1: MutableState<String>,
    extra2: MutableState<String>,
    extra3: MutableState<String>,
    extra4: MutableState<String>,
    saved: MutableState<List<JSONObject>>,
    onSaved: (String, JSONObject) -> Unit,
) = onRequest("record_exam", lock)

/**
 * Thin accessors that let non-composable code read or write a state holder in one call. Each one
 * only returns or assigns value.
 */
private fun readDetail(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readExamList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readView(state: MutableState<SimulationView?>): SimulationView? = state.value

private fun readReport(state: MutableState<NativeAnalysisReport?>): NativeAnalysisReport? = state.value

private fun readSelected(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun setInvalidVersion(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText25(state: MutableState<String?>): String? = state.value

private fun readFlag28(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText31(state: MutableState<String?>): String? = state.value

internal fun readDate34(state: MutableState<LocalDate?>): LocalDate? = state.value

// The writers beside the readers above.
private fun setView(state: MutableState<SimulationView?>, value: SimulationView?) { state.value = value }

private fun setSelected(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun setDetail(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun setExamList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun setReport(state: MutableState<NativeAnalysisReport?>, value: NativeAnalysisReport?) { state.value = value }

/**
 * The re-entry guard returns at once while loading is set. Otherwise it sets the flag, clears the
 * status and launches the action with the same holder, so a double tap starts only one action.
 */
private fun onRunClick(
    scope: CoroutineScope,
    error: (String?, Boolean) -> Unit,
    loadingState: MutableState<Boolean>,
    access: PremiumAccess,
    action: suspend () -> Unit
) {
    if (readLoading(loadingState)) return
    // The flag is set before launching, so a second click in the same frame already sees it.
    setLoading(loadingState, true)
    error("", false)
    scope.launch {
        runPremiumAction(access, action, error, loadingState)
    }
}

/**
 * Applies a loaded model response. On a version mismatch it sets the invalid flag, clears the view
 * and selection, and rethrows so the calling action fails. Otherwise it clears the flag, stores
 * the response as the model, and replaces or merges the exam list.
 */
internal fun applySimulation(
    access: PremiumAccess,
    invalidVersion: MutableState<Boolean>,
    viewState: MutableState<SimulationView?>,
    selectedState: MutableState<JSONObject?>,
    detailState: MutableState<JSONObject?>,
    examRowsState: MutableState<List<JSONObject>>,
    result: JSONObject,
    merge: Boolean = false
) {
    try {
        verifySimulation(result, access)
    } catch (failure: PremiumFailure) {
        setInvalidVersion(invalidVersion, true)
        setView(viewState, null)
        setSelected(selectedState, null)
        throw failure
    }
    setInvalidVersion(invalidVersion, false)
    setDetail(detailState, result)
    val fresh = pRows(result, "exams")
    // When merging, existing rows come first and distinctBy keeps the first copy of each id.
    // Existing [a, b] plus fresh [b, c] gives [a, b, c], keeping the old b.
    setExamList(examRowsState, if (merge) (readExamList(examRowsState) + fresh).distinctBy { pText(it, "id") } else fresh)
}

internal suspend fun openExam(
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    detailState: MutableState<JSONObject?>,
    viewState: MutableState<SimulationView?>,
    detailResult: MutableState<JSONObject?>,
    invalidVersion: MutableState<Boolean>,
    examRowsState: MutableState<List<JSONObject>>,
    exam: JSONObject,
    preloadedDetail: JSONObject? = null
) {
    // The exam is selected and the old view cleared before any fetch, so the detail page shows
    // progress meanwhile.
    setSelected(detailState, exam)
    setView(viewState, null)
    val detail = preloadedDetail ?: access.get(mapOf("exam_id" to pText(exam, "id")))
    verifySimulation(detail, access)
    // The exam comes from the response's selected_exam, else item, else the list row itself. Its
    // id must match the row's id.
    val selected = detail.optJSONObject("selected_exam") ?: detail.optJSONObject("item") ?: exam
    if (pText(selected, "id") != pText(exam, "id")) throw PremiumFailure(409, "載入的建議與選取的模擬考紀錄不符，請重新開啟。")
    val lock = detail.optJSONObject("lock")
    // Re-apply the loaded detail only when its lock keys differ from the current one.
    if (lock?.let { simulationKeys(it) } != readDetail(detailResult)?.optJSONObject("lock")?.let { simulationKeys(it) }) {
        // Argument order maps this function's selection holder to applySimulation's selection, and
        // detailResult to applySimulation's model holder.
        applySimulation(access, invalidVersion, viewState, detailState, detailResult, examRowsState, detail)
    }
    // The view is computed from the whole detail body and the resolved exam. If that throws, the
    // view stays null and the page offers a retry.
    setView(viewState, calculateSimulation(detail, selected, simulateJupas))
}

@Composable
private fun ColumnScope.workspaceContent(
    onBack: () -> Unit,
    selected: JSONObject?,
    saveReport: (String, ByteArray) -> Unit,
    report: NativeAnalysisReport,
    locked: Boolean,
    lockMessage: String?
) {
    // The report page body: back button, title with the exam name, the status notice, a save
    // button that passes the report's filename and bytes on, and then the rendered pages.
    TextButton(onClick = onBack) { Text("返回模擬中心") }
    PageIntro(
        title = "我的心儀課程提分建議",
        subtitle = selected?.let { pText(it, "name") }.orEmpty(),
        dense = false
    )
    // locked carries the status visibility and lockMessage the status text, in the order
    // reportPage passes them.
    PremiumNotice(lockMessage, locked)
    Button(
        onClick = { saveReport(report.filename, report.bytes) },
        modifier = Modifier.fillMaxWidth()
    ) { Text("PDF分析") }
    NativePdfPages(report = report)
}

/**
 * Clears the report, which returns NativeSimulation to the page below it, and then clears the
 * status.
 */
private fun onDismissReport(
    error: (String?, Boolean) -> Unit,
    reviewReport: MutableState<NativeAnalysisReport?>
) {
    setReport(reviewReport, null)
    error("", false)
}

/**
 * Closes the flagged editor and clears the status.
 */
private fun onCloseFlag(
    error: (String?, Boolean) -> Unit,
    flagEditorOpen: MutableState<Boolean>
) {
    setFlag17(flagEditorOpen, false)
    error("", false)
}

/**
 * Clears both the selection and the view, which returns to the overview, and then clears the
 * status.
 */
private fun onCloseAll(
    error: (String?, Boolean) -> Unit,
    selected: MutableState<JSONObject?>,
    view: MutableState<SimulationView?>
) {
    setSelected(selected, null)
    setView(view, null)
    error("", false)
}

private fun onConfirm(
    performConfirm: () -> Unit,
    loadingState: MutableState<Boolean>
) {
    // Ignored while loading, so a confirm cannot start a second action.
    if (readLoading(loadingState)) return
    performConfirm()
}

@Composable
private fun ColumnScope.mockResultsCard(
    record: JSONObject,
    subjects: List<JSONObject>,
    access: PremiumAccess,
    catalog: AppTextCatalog,
) {
    PremiumHeading("本次模擬成績")
    val scores = record.optJSONObject("scores")
    // One line per planning subject. A subject with no score shows the fallback grade label.
    for (subject in subjects) Text(mockSubjectResult(subject, scores, catalog))
    // A record saved under another analysis release gets a note saying it is recalculated under
    // the current release.
    if (pText(record, "analysis_release_id") != access.analysisId) {
        PremiumNote("按目前分析版本重新計算，原紀錄及成績會保留。")
    }
}

@Composable
private fun ColumnScope.SimulationWorkspaceContent(list: List<JSONObject>, pending: Int, selection: JSONObject, baselineReady: Boolean, onBrowse: (() -> Unit)?, canAdd: Boolean, onAction: (suspend () -> Unit) -> Unit, access: PremiumAccess, language: AppLanguage, catalog: AppTextCatalog, busy: MutableState<Boolean>, invalidVersion: MutableState<Boolean>, result: MutableState<SimulationView?>, selectedExam: MutableState<JSONObject?>, model: MutableState<JSONObject?>, exams: MutableState<List<JSONObject>>, choosing: MutableState<Boolean>) {
    // Confirmed count out of confirmed plus still-open slots.
    PremiumHeading("本年度心儀課程", list.size.toString() + "／" + (list.size + pending) + " 個已確認")
    for (course in list) {
        HorizontalDivider()
        Text(courseDisplayName(course, language, catalog, pCourseName(course)), fontWeight = FontWeight.SemiBold)
        PremiumNote(pCourseMeta(course, language, catalog))
        SimulationPickerDetails(course)
    }
    // The model's baseline_error wins. Otherwise the annual warning shows once courses are
    // confirmed, and before that a prompt that depends on whether the baseline exists.
    PremiumNote(pText(selection, "baseline_error").ifEmpty { if (list.isNotEmpty()) simulationAnnualWarning else if (baselineReady) "先確認至少一個心儀課程，即可開始成績模擬。" else "請先在升學規劃確認基準成績。你仍可瀏覽完整課程目錄。" })
    // The browse link appears only before a baseline exists, and only when a callback is given.
    if (!baselineReady && onBrowse != null) TextButton(
        onClick = onBrowse,
        enabled = !busy.value
    ) { Text("瀏覽課程目錄") }
    // Shown only while open slots remain. If canAdd is false, a click only sets choosing and the
    // action does not run. Both are blocked while busy.
    if (pending > 0) Button(
        onClick = { if (canAdd) onAction { nativeSimulationSaveChoices(access, invalidVersion, result, selectedExam, model, exams, choosing) } else choosing.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value
    ) {
        // The label checks the baseline first and canAdd second. The overview's canAdd also
        // requires a baseline, so the third label appears only with a baseline but no subjects or
        // a stale version.
        Text(
            if (!baselineReady) {
                "瀏覽課程目錄"
            } else if (canAdd) {
                "新增心儀課程"
            } else {
                "選擇心儀課程"
            }
        )
    }
}

// Score-entry section of the simulation card: exam name, date, one grade menu per subject,
// the save button and a button that refills the grades of the latest saved result.
@Composable
private fun ColumnScope.ExamInputSection(
    subjects: List<JSONObject>,
    onMessage: (String) -> Unit,
    access: PremiumAccess,
    lock: JSONObject,
    onSaved: (String, JSONObject) -> Unit,
    examNameState: MutableState<String>,
    savingState: MutableState<Boolean>,
    examDateState: MutableState<LocalDate>,
    language: AppLanguage,
    grades: SnapshotStateMap<String, Int>,
    onRequest: (String, JSONObject) -> Unit,
    extraState1: MutableState<String>,
    extraState2: MutableState<String>,
    extraState3: MutableState<String>,
    extraState4: MutableState<String>,
    savedResultsState: MutableState<List<JSONObject>>,
) {
    PremiumHeading("輸入本次模擬成績", "每次儲存會新增一份獨立的模擬考紀錄。")
    // The name is capped at 120 characters on every edit, so a long paste is truncated.
    OutlinedTextField(
        value = examNameState.value,
        onValueChange = { examNameState.value = it.take(120) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingState.value,
        label = { Text("模擬考名稱 / 學校 / 日期") },
        singleLine = true,
    )
    PremiumDate(
        "考試日期",
        examDateState.value,
        !savingState.value,
        { examDateState.value = it },
    )

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Fall back to one menu per row when two would not fit at the current font scale.
        val minColumn = if (language == AppLanguage.English) 340.dp else 250.dp
        // Two menus need the minimum width times the font scale. For English at scale 1.5 that is
        // 510dp, so a 400dp width gets one column.
        val columns = if (maxWidth < minColumn * LocalDensity.current.fontScale) 1 else 2
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked leaves an odd last subject alone in its row, where its weight lets it take
            // the full width.
            subjects.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { subject ->
                        val key = subject.pText("key")
                        val label = subject.pText("label")
                        // A subject with no stored grade shows the -1 placeholder.
                        PremiumMenu(
                            label = label,
                            selectedValue = grades[key] ?: -1,
                            options = examGradeOptions,
                            enabled = !savingState.value,
                            modifier = Modifier.weight(1f),
                            onSelect = { value ->
                                if (value < 0) {
                                    // A negative selection removes the key rather than storing -1,
                                    // so the completeness check below sees the subject as missing.
                                    grades.remove(key)
                                } else {
                                    grades[key] = value
                                }
                            },
                        )
                    }
                }
            }
        }
    }
    PremiumNote("請填齊各科 DSE 等級，低於第 1 級可選 U。公社科結果、身分及報考科目沿用已確認資料。")
    // Save is enabled only when nothing is saving and every subject has a stored grade, U (0)
    // included.
    val enabled = !savingState.value && subjects.all { grades[it.pText("key")] != null }
    Button(
        onClick = {
            saveSimulation(
                onMessage,
                access,
                lock,
                onRequest,
                subjects,
                grades,
                examNameState,
                examDateState,
                extraState1,
                extraState2,
                extraState3,
                extraState4,
                savedResultsState,
                onSaved,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text(if (savingState.value) "請稍候…" else "分析並儲存本次成績") }

    // The refill source is the first row of the saved exam list, read through its scores object.
    val previous = savedResultsState.value.firstOrNull()?.optJSONObject("scores")
    if (previous != null) {
        // Clears first so subjects missing from the previous scores end up unset. Only values in
        // 0..7 are copied, so a stored 8 or -1 leaves that subject empty.
        TextButton(
            onClick = {
                grades.clear()
                subjects.forEach { subject ->
                    val key = subject.pText("key")
                    previous.optInt(key, -1)
                        .takeIf { it in examGradeLabels.indices }
                        ?.let { option -> grades[key] = option }
                }
            },
            enabled = !savingState.value,
            content = { Text("沿用上次成績") },
        )
    }
}

@Composable
internal fun SimulationPickerDetails(simulation: JSONObject) {
    val year = simulation.simulationYear()
    // The mode label and the year are joined with a middle dot, and empty parts are dropped.
    val detail = listOf(localizedCopy(simulation.modeLabel()), year).filter(String::isNotEmpty).joinToString(" · ")
    PremiumNote(detail)
    val gaps = mutableListOf<String>()
    // Gaps from all three arrays are collected first, so the distinct below removes repeats across
    // arrays, not only within one.
    listOf("simulation_gaps", "gaps", "verification_gaps").forEach { key ->
        gaps.addAll(pNotes(simulation.optJSONArray(key)))
    }
    gaps.distinct().forEach { PremiumNote(it) }
    // Selection warnings are shown as notices rather than notes, with repeats removed.
    pNotes(simulation.optJSONArray("selection_warnings")).distinct().forEach { PremiumNotice(it) }
}

@Composable
private fun SimulationResultCard(result: SimulationResult, cycle: String) {
    val copy = LocalAppCopy.current
    val language = LocalAppLanguage.current
    WorkspaceCard {
        PremiumHeading(
            courseDisplayName(result.course, language, copy, pCourseName(result.course)),
            pCourseMeta(result.course, language, copy),
        )
        // Summary lines come first, then the recommendation as the card's emphasised line.
        result.summary(cycle, copy).forEach { PremiumNote(it) }
        Text(result.recommendation(cycle, copy), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        val needs = result.improvements(copy)
        if (needs.isNotEmpty()) {
            Text("本方案需提升", fontWeight = FontWeight.SemiBold)
            needs.forEach { Text(it) }
        }
        val maintained = result.maintained(copy)
        if (maintained.isNotEmpty()) {
            Text("本方案可維持", fontWeight = FontWeight.SemiBold)
            maintained.forEach { Text(it) }
            // This caveat appears only when there is at least one maintained item.
            PremiumNote("「可維持」只適用於這個完整組合。")
        }
        val notes = result.notes(copy)
        if (notes.isNotEmpty()) {
            HorizontalDivider()
            notes.forEach { PremiumNote(it) }
        }
        // Each source renders as a link labelled with the source's name.
        result.sourceLinks(copy).forEach { (label, url) ->
            PremiumSource(url, copy.format("查看{0}", label))
        }
    }
}

/**
 * Refetches the exam's detail and throws 409 unless the release checks pass and the lock id, lock
 * keys and selected exam id all still match the view. An export therefore reflects what the server
 * currently holds.
 */
internal suspend fun verifySimulationReport(access: PremiumAccess, view: SimulationView) {
    val response = access.get(mapOf("exam_id" to pText(view.exam, "id")))
    verifySimulation(response, access)
    val freshLock = response.optJSONObject("lock")
    // A response without a lock gives null on the left, which never equals the view's text id, so
    // it fails too.
    if (
        freshLock?.let { pText(it, "id") } != pText(view.lock, "id") ||
        freshLock?.let(::simulationKeys) != simulationKeys(view.lock) ||
        response.optJSONObject("selected_exam")?.let { pText(it, "id") } != pText(view.exam, "id")
    ) {
        throw PremiumFailure(409, "已確認課程已更新，請重新開啟本次模擬。")
    }
}

private fun mockSubjectResult(subject: JSONObject, scores: JSONObject?, copy: AppTextCatalog): String {
    val key = pText(subject, "key")
    // A missing scores object or key yields -1, which grade() shows as the fallback label.
    val grade = scores?.optInt(key, -1) ?: -1
    // Both the subject label and the grade label pass through translate.
    return "${copy.translate(pText(subject, "label"))} ${copy.translate(grade(grade))}"
}

/**
 * Flattens the view into (text, isHeading) blocks in the same order as the detail page. It paints
 * them onto A4 pages of 595 by 842 points, with a 42-point left margin and 511 points of text
 * width (595 - 42 - 42). Blocks are split line by line across pages.
 */
internal fun simulationPdf(
    view: SimulationView,
    subjects: List<JSONObject>,
    cycle: String,
    language: AppLanguage,
    copy: AppTextCatalog,
): ByteArray {
    val blocks = mutableListOf<Pair<String, Boolean>>()
    blocks += copy.translate("OfferPilot 成績模擬") to true
    blocks += "${pText(view.exam, "name")} · ${pText(view.exam, "exam_date")}" to false
    blocks += copy.translate("本次模擬成績") to true
    val scores = view.exam.optJSONObject("scores")
    subjects.forEach { subject -> blocks += mockSubjectResult(subject, scores, copy) to false }
    view.results.forEach { result ->
        blocks += courseDisplayName(result.course, language, copy, pCourseName(result.course)) to true
        blocks += pCourseMeta(result.course, language, copy) to false
        result.summary(cycle, copy).forEach { blocks += it to false }
        blocks += result.recommendation(cycle, copy) to false
        result.improvements(copy).forEach { blocks += copy.format("本方案需提升 {0}", it) to false }
        val maintained = result.maintained(copy)
        maintained.forEach { blocks += copy.format("本方案可維持 {0}", it) to false }
        if (maintained.isNotEmpty()) {
            blocks += copy.translate("「可維持」只適用於這個完整組合。") to false
        }
        result.notes(copy).forEach { blocks += it to false }
        // Each source becomes one block with its label and URL on two lines.
        result.sourceLinks(copy).forEach { source ->
            blocks += "${source.first}\n${source.second}" to false
        }
    }

    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(34, 69, 102)
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = 18f
        // The locale is set on the title paint and carried into the body paint by the copy below.
        textLocale = language.locale
    }
    // The body paint copies the title paint's settings, locale and anti-aliasing included, then
    // overrides colour, weight and size.
    val bodyPaint = TextPaint(titlePaint).apply {
        color = Color.rgb(20, 41, 61)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        textSize = 11f
    }
    val document = PdfDocument()
    try {
        var pageNumber = 1
        // Page numbers start at 1. The cursor is the next free y position and starts at 42.
        var page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber++).create())
        var cursor = 42

        // Finishes the current page and always starts a new one at the top, so there is always an
        // open page to finish at the end.
        fun finishPage() {
            document.finishPage(page)
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber++).create())
            cursor = 42
        }

        // Blank blocks are skipped, so an empty meta or summary line takes no space.
        blocks.filter { it.first.isNotBlank() }.forEach { (text, heading) ->
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, if (heading) titlePaint else bodyPaint, 511)
                .setLineSpacing(3f, 1f)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .build()
            // A heading needs room for itself plus 30 points, so it is not left alone at the
            // bottom. At cursor 760, a 22-point heading needs 812, which is over 800, so it moves
            // to a new page.
            if (heading && cursor + layout.height + 30 > 800) finishPage()
            var line = 0
            // Draw as many whole lines as fit on the page, then continue with the rest on a new page.
            while (line < layout.lineCount) {
                val start = layout.getLineTop(line)
                var end = line
                // end advances while that line's bottom, measured from the slice start, stays
                // within the 800-point limit.
                while (end < layout.lineCount && cursor + layout.getLineBottom(end) - start <= 800) end++
                if (end == line) {
                    finishPage()
                    continue
                }
                // The slice height runs to the last fitting line. At cursor 760 with line bottoms
                // 19, 38 and 57, 779 and 798 fit but 817 does not, so end is 2 and the slice is
                // 38.
                val slice = layout.getLineBottom(end - 1) - start
                page.canvas.save()
                // The clip hides lines outside the slice. The translate shifts the layout so the
                // slice's first line starts at the cursor.
                page.canvas.clipRect(42, cursor, 553, cursor + slice)
                page.canvas.translate(42f, (cursor - start).toFloat())
                layout.draw(page.canvas)
                page.canvas.restore()
                cursor += slice
                // Lines are left over, so they continue on a new page in the next loop pass.
                if (end < layout.lineCount) {
                    finishPage()
                }
                line = end
            }
            // Spacing after each block: 10 points after a heading, 6 after body text.
            cursor += if (heading) 10 else 6
        }
        // The open page must be finished before the document can be written.
        document.finishPage(page)
        return ByteArrayOutputStream().use { output ->
            document.writeTo(output)
            output.toByteArray()
        }
    } finally {
        // Runs even when layout or writing throws, so the document's resources are released either
        // way.
        document.close()
    }
}
