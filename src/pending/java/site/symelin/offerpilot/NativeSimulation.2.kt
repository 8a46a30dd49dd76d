package site.symelin.offerpilot

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal data class NativeExamInput(
    val key: String,
    val zh: String,
    val en: String,
    val hidden: Boolean = false,
)

internal data class NativeAnalysisReport(
    val title: String,
    val message: String,
    val sections: List<ToolSection>,
    val references: List<String> = emptyList(),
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
 * Maps each subject key to its Chinese label; keys in NativeExamInputs are unique, so no label is
 * overwritten.
 */
private val NativePickerSubjectLabels = NativeExamInputs.associate { it.key to it.zh }

/** Native JUPAS simulation workspace. */
@Composable
fun NativeSimulation(
    access: PremiumAccess,
    simulateJupas: suspend (JSONObject) -> JSONObject,
    onPlanning: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val copy = LocalAppCopy.current
    val language = LocalAppLanguage.current
    var model by remember { mutableStateOf<JSONObject?>(null) }
    var exams by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var result by remember { mutableStateOf<SimulationView?>(null) }
    // A language switch discards the report shown in the old language.
    var report by remember(language) { mutableStateOf<NativeAnalysisReport?>(null) }
    var selectedExam by remember { mutableStateOf<JSONObject?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    var running by remember { mutableStateOf(false) }
    var invalidVersion by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var statusOpen by remember { mutableStateOf(false) }
    var legacyToken by remember { mutableStateOf("") }
    var premium by remember { mutableStateOf(premiumToday()) }
    val selectedCourseIds = remember { mutableStateMapOf<String, Boolean>() }

    // Remembered without keys because it only writes state holders, which stay the same across
    // recompositions.
    val showStatus: (String, Boolean) -> Unit = remember {
        { message, open ->
            status = message
            statusOpen = open
        }
    }

    val exportJson = rememberPremiumExport(
        "application/json",
        showStatus,
        remember(access) { { access.get(path = "/legacy-export") } },
    )

    val exportPdf = rememberPremiumExport(
        "application/pdf",
        showStatus,
        remember(access) {
            {
                // PDF export verifies the simulation currently on screen, so it fails with 409
                // when no result is open instead of exporting an empty report.
                val view = result ?: throw PremiumFailure(409, "請重新開啟本次模擬。")
                verifySimulationReport(access, view)
            }
        },
    )

    val run: (suspend () -> Unit) -> Unit = remember(scope, access) {
        { block ->
            scope.launch {
                // Each launched block sets running for its whole duration, and the pages receive
                // running so they can block input while a request is in flight.
                running = true
                try {
                    block()
                } catch (error: PremiumFailure) {
                    showStatus(error.message.orEmpty(), true)
                } finally {
                    running = false
                }
            }
        }
    }

    // Keyed on Unit, the model loads once when this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        run {
            val loaded = access.get(path = "/simulation")
            invalidVersion = false
            model = loaded
            exams = pRows(loaded, "exams")
            selectedExam = null
            result = null
        }
    }

    val value = model
    val exposedCourseLock = value?.optJSONObject("lock")

    val subjects = remember(value) { value?.let { pRows(it, "subjects") }.orEmpty() }
    // Keyed on the lock object, so locked courses are re-read only when a new model brings a new
    // lock.
    val lockedCourses = remember(exposedCourseLock) { exposedCourseLock?.let { pRows(it, "targets") }.orEmpty() }
    val coursePool = remember(value) { value?.let { pRows(it, "catalogue") }.orEmpty() }

    val probability = result
    val latestReport = report
    val baseline = selectedExam
    // A lock object in the model means targets were already saved, which switches the picker to
    // append mode.
    val saveReady = exposedCourseLock != null
    // Slots left to add are the limit from limits.targets, 4 when that field is missing, minus the
    // courses already locked; for example 4 − 1 locked = 3. Without a limits object no slots are
    // offered.
    val freeCourseCapacity = value?.optJSONObject("limits")?.let { it.optInt("targets", 4) - lockedCourses.size } ?: 0
    // Adding courses needs a confirmed baseline, its subjects and a current model version.
    val addCourseEnabled = value?.optJSONObject("baseline") != null && subjects.isNotEmpty() && !invalidVersion

    latestReport?.let { completed ->
        val closeReport = {
            report = null
            showStatus("", false)
        }
        BackHandler(onBack = closeReport)
        WorkspacePage {
            reportPage(
                closeReport,
                baseline,
                exportPdf,
                completed,
                status,
                statusOpen,
                { statusOpen = false },
            )
        }
        // The early returns make the screens exclusive, checked in a fixed order: open report,
        // then course picker, then exam detail, then the overview.
        return
    }

    if (pickerOpen) {
        val title = if (!addCourseEnabled) {
            "瀏覽心儀課程"
        } else if (saveReady) {
            "新增心儀課程"
        } else {
            "選擇心儀課程"
        }
        // A maximum of 0 turns the picker into browse-only while the baseline, subjects or model
        // version are not ready.
        val maximum = if (addCourseEnabled) freeCourseCapacity else 0
        // Every course in the pool passes this filter.
        val rules: (JSONObject) -> Boolean = remember { { true } }
        val description = if (addCourseEnabled) {
            "已確認的課程本年度不可更改或刪除。你可分次新增，最多確認 4 個。"
        } else {
            "確認升學規劃的基準成績後，即可選擇心儀課程及儲存模擬考成績。"
        }
        val closePicker = {
            pickerOpen = false
            showStatus("", false)
        }
        // saveReady is a key so the append flag follows the current lock: with a lock present the
        // chosen courses are appended, otherwise they form the first submission.
        val addCourses: (List<JSONObject>) -> Unit = remember(run, exposedCourseLock, access, saveReady) {
            { courses ->
                run {
                    val loaded = access.post(
                        path = "/simulation/targets",
                        body = JSONObject()
                            .put("append", saveReady)
                            .put("targets", JSONArray(courses.map { it.optString("id") })),
                    )
                    // The response replaces the whole model, so the exam list is re-read and any
                    // open exam and its result are dropped as stale.
                    invalidVersion = false
                    model = loaded
                    exams = pRows(loaded, "exams")
                    selectedExam = null
                    result = null
                    pickerOpen = false
                    showStatus("", false)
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

    if (baseline != null) {
        val closeDetail = {
            selectedExam = null
            result = null
            showStatus("", false)
        }
        // Back is ignored while a request runs, so the detail page cannot be closed mid-call.
        BackHandler { if (!running) closeDetail() }
        WorkspacePage {
            detailPage(
                closeDetail,
                baseline,
                probability,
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
                exams,
                invalidVersion,
                { updated -> result = updated },
                { updated -> report = updated },
                { updated -> model = updated },
            )
        }
        return
    }

    WorkspacePage {
        emptyPage(
            value,
            exposedCourseLock,
            run,
            access,
            subjects,
            status,
            statusOpen,
            { statusOpen = false },
            invalidVersion,
            running,
            probability,
            exams,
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
            { exam -> selectedExam = exam },
            { updated -> result = updated },
            { updated -> model = updated },
            { pickerOpen = true; showStatus("", false) },
        )
    }
}
