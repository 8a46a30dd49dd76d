/*
 * Verifies a server-pinned analysis release and runs its hash-checked scripts in an Android
 * JavaScriptSandbox isolate to produce results, report PDFs and simulation advice. Each public
 * entry point goes through analyze, which holds a per-engine mutex, re-fetches the locked score
 * snapshot, and validates a Release against the account context. It then downloads the mode's
 * dependency scripts with SHA-256 checks and, for the annual cycle, loads the planning dataset.
 * Downloaded scripts and the dataset are cached only while the account's analysisId stays the
 * same. Failures surface as NativeAnalysisException codes: login required, device unsupported,
 * release changed, or a generic unavailable.
 */
package site.symelin.offerpilot

import android.content.Context
import android.util.Base64
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import com.google.common.util.concurrent.ListenableFuture
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Runs the site's own browser analysis scripts inside an isolated Android JavaScript runtime. */
internal class NativeAnalysisEngine(context: Context, private val api: NativeApi) {
    /**
     * Keeping the application context rather than the one passed in stops a caller's Activity from
     * being held by the sandbox connection.
     */
    private val appContext = context.applicationContext
    /**
     * analyze holds this lock for its whole run, so scripts, dataset and releaseId are read and
     * written by one call at a time.
     */
    private val operations = Mutex()
    /**
     * Maps a script path to its verified bytes. analyze adds entries only after every batch
     * succeeds, and clears the map when the release id changes.
     */
    internal val scripts = mutableMapOf<String, ByteArray>()
    /**
     * Cached planning dataset, used only for the annual cycle. It stays null until the first
     * annual run loads it.
     */
    private var dataset: ByteArray? = null
    /**
     * The analysisId that scripts and dataset belong to; a different id empties both caches.
     */
    private var releaseId: String? = null

    /**
     * The results page's analysis: nativeAnalysisResults() reads what nativeBindAnalysis bound,
     * the dataset being there only for the annual cycle.
     */
    suspend fun calculate(account: NativeAccount, snapshot: JSONObject): JSONObject =
        analyze(account, snapshot, Mode.Results) { isolate, _ -> calculateAnalysis(isolate) }

    suspend fun report(
        account: NativeAccount,
        snapshot: JSONObject,
        comparisonCodes: List<String> = emptyList(),
        languageTag: String = "zh-Hant",
    ): NativeAnalysisReport {
        // The list may hold up to four distinct codes, each "JS" plus four uppercase letters or
        // digits. ["JS1001","JS20A0"] passes; ["JS1001","JS1001"] fails. The
        // IllegalArgumentException is thrown before analyze, so it is not turned into an analysis
        // error.
        require(comparisonCodes.size <= 4 && comparisonCodes.distinct().size == comparisonCodes.size &&
            comparisonCodes.all { it.matches(CourseCode) })
        // zh-Hant needs no localization file, so it maps to null. Any other tag throws
        // IllegalStateException, again outside analyze.
        val reportLocalization = when (languageTag) {
            "zh-Hant" -> null
            "en" -> "localization/en.json"
            "zh-Hans" -> "localization/zh-hans.json"
            else -> error("Unsupported report language")
        }
        // The report is built by reportPdf: the locale bound first, the font loaded, the PDF checked
        // and the snapshot read again.
        return analyze(account, snapshot, Mode.Report) { isolate, release ->
            reportPdf(reportLocalization, languageTag, account, snapshot, comparisonCodes, isolate, release)
        }
    }

    /**
     * zh-Hans uses the simplified font only when the loaded release defines its hash. Otherwise,
     * and for every other language, the default font is loaded.
     */
    internal suspend fun loadReportFont(account: NativeAccount, isolate: JavaScriptIsolate, languageTag: String) {
        val simplified = languageTag == "zh-Hans" &&
            isolate.eval("typeof VISUAL_REPORT_FONT_SC_SHA256") != "undefined"
        val (hash, path, store) = if (simplified) {
            Triple("VISUAL_REPORT_FONT_SC_SHA256", "/report-font-sc-data.json", "OFFERPILOT_PDF_FONT_SC")
        } else {
            Triple("VISUAL_REPORT_FONT_SHA256", "/report-font-data.json", "OFFERPILOT_PDF_FONT")
        }
        // The hash comes from the release's own script and must be 64 lowercase hex characters, or
        // the release is treated as changed.
        val sha = isolate.eval(hash)
        if (!sha.matches(Sha)) ambiguousRelease()
        // The same hash is sent in the query and then compared with the digest of the downloaded
        // bytes.
        val data = downloadBound(account, path, sha, mapOf("sha256" to sha))
        // The font JSON is embedded as a quoted string passed to JSON.parse, so it is only parsed
        // as data and never run as code. Invalid UTF-8 makes decodeToString throw, which analyze
        // reports as unavailable.
        val valid = isolate.eval("""
            const nativeReportFont = ${parseJson(data.decodeToString(throwOnInvalidSequence = true))};
            window.$store = nativeReportFont;
            String([nativeReportFont.regular, nativeReportFont.bold].every(face => face?.base64 && face?.widths && face?.glyphs && face?.name))
        """.trimIndent())
        // The isolate returns the expression's string form, so only the exact text "true" accepts
        // both the regular and bold faces.
        if (valid != "true") ambiguousRelease()
    }

    /** The score simulation's advice: OfferPilotSimulationEngine.advise({baseline, mock_scores, targets}). */
    suspend fun simulation(account: NativeAccount, snapshot: JSONObject, payload: JSONObject): JSONObject =
        analyze(account, snapshot, Mode.Simulation) { isolate, _ -> simulationAdvice(payload, isolate) }

    internal suspend fun <T> analyze(
        account: NativeAccount,
        expectedSnapshot: JSONObject,
        mode: Mode,
        operation: suspend (JavaScriptIsolate, Release) -> T,
    ): T = operations.withLock {
        // The order matters: device support, then snapshot, then Release validation, then scripts,
        // then dataset, then the run. A stale snapshot or release therefore fails before any
        // download.
        try {
            withContext(Dispatchers.IO) {
            if (!JavaScriptSandbox.isSupported()) throw NativeAnalysisException(
                "analysis_device_unsupported", "此裝置的 Android System WebView 未支援分析功能。請更新後重試。")

            val snapshot = fetchSnapshot(account, expectedSnapshot)
            val release = Release(account)
            // A release change drops the cached dataset and scripts before the new dependencies
            // are fetched.
            if (releaseId != account.analysisId) {
                dataset = null
                scripts.clear()
                releaseId = account.analysisId
            }
            val needed = release.dependencies(snapshot, mode)
            // Scripts are fetched four at a time, in dependency order.
            val resources = needed.chunked(4).flatMap { group ->
                coroutineScope { with(ResourceBatch(group, this@NativeAnalysisEngine, account, release)) { load() } }
            }
            scripts.putAll(resources)
            val datasetBytes = if (account.cycle == AnnualCycle) {
                dataset ?: loadDataset(account, release).also { dataset = it }
            } else {
                null
            }
            // The run is capped at 120 seconds. A null result, from the timeout or from the run
            // itself, becomes the unavailable error.
            withTimeoutOrNull(120_000) {
                @Suppress("UNCHECKED_CAST")
                AnalysisRun(this@NativeAnalysisEngine, account, release, resources, datasetBytes, snapshot, operation).run() as T
            } ?: analysisUnavailable()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic handler below does not turn it into an
            // error.
            throw error
        } catch (error: NativeAnalysisException) {
            // The engine's own exceptions keep their specific code, such as login required or
            // release changed.
            throw error
        } catch (error: Exception) {
            // Any other failure is reported as the generic unavailable error.
            analysisUnavailable()
        }
    }

    /**
     * sandboxOperation lives in the companion object, so only one sandbox is open at a time across
     * all engine instances. Creation runs NonCancellable so the connection is always obtained and
     * then closed by use. ensureActive then honours any cancellation that came in meanwhile.
     */
    internal suspend fun <T> withIsolate(operation: suspend (JavaScriptIsolate) -> T): T = sandboxOperation.withLock {
        val sandbox = withContext(NonCancellable) { JavaScriptSandbox.createConnectedInstanceAsync(appContext).await() }
        sandbox.use {
            currentCoroutineContext().ensureActive()
            // Both features are required. Without them the device error is raised before any
            // isolate is created.
            if (!it.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT) ||
                !it.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_PROMISE_RETURN)
            ) throw NativeAnalysisException(
                "analysis_device_unsupported", "請更新 Android System WebView，然後重試分析。")
            // The isolate is closed when the operation returns or throws, and the sandbox is
            // closed after it.
            it.createIsolate().use { isolate -> operation(isolate) }
        }
    }

    @Throws(NativeAnalysisException::class)
    internal suspend fun fetchSnapshot(account: NativeAccount, expected: JSONObject): JSONObject {
        val snapshotId = expected.optString("snapshot_id")
        // optString turns a JSON null into the text "null", so that value is rejected along with
        // blank ids, unlocked snapshots and other releases.
        if (snapshotId.isBlank() || snapshotId == "null" || !expected.optBoolean("locked") ||
            expected.optString("analysis_release_id") != account.analysisId
        ) ambiguousRelease()
        val response = api.get("/api/score-lock", cycleQuery(account), account.token, account.analysisId)
        if (response.status == 401) throw NativeAnalysisException(
            "login_required", "登入已失效，請重新登入後繼續。")
        // Either a 409 or an error body coded analysis_release_changed is treated as a release
        // change.
        if (response.status == 409 ||
            (!response.ok && response.body.optString("error_code") == "analysis_release_changed")
        ) ambiguousRelease()
        if (!response.ok) analysisUnavailable()
        val body = response.body
        // The server's copy must match on lock, id, release, cycle and score phase. The server
        // body, not the caller's copy, is what analyze then uses.
        if (!body.optBoolean("locked") ||
            body.optString("snapshot_id") != snapshotId ||
            body.optString("analysis_release_id") != account.analysisId ||
            body.optString("admission_cycle") != account.cycle ||
            body.optString("score_phase") != expected.optString("score_phase")
        ) ambiguousRelease()
        return body
    }

    @Throws(NativeAnalysisException::class)
    internal suspend fun pathways(account: NativeAccount, snapshot: JSONObject): JSONObject {
        val response = api.get(
            "/api/pathway-recommendations", cycleQuery(account) + ("view" to "summary"),
            account.token, account.analysisId)
        if (response.status == 401) throw NativeAnalysisException(
            "login_required", "登入已失效，請重新登入後繼續。")
        if (response.status == 409) ambiguousRelease()
        if (!response.ok) analysisUnavailable()
        val body = response.body
        // A summary is accepted only when it is ready, is a summary projection, has a blocks
        // array, and matches this cycle, release and baseline snapshot.
        if (body.optString("status") != "ready" ||
            body.optString("projection") != "summary" ||
            body.optJSONArray("blocks") == null ||
            body.optString("admission_cycle") != account.cycle ||
            body.optString("analysis_release_id") != account.analysisId ||
            body.optString("baseline_snapshot_id") != snapshot.optString("snapshot_id")
        ) ambiguousRelease()
        return body
    }

    internal fun asset(path: String): String =
        appContext.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    internal suspend fun downloadScript(account: NativeAccount, release: Release, path: String): ByteArray {
        // A path missing from the release's files gives an empty string. That fails the Sha check
        // and counts as a release change.
        val expected = release.files.optString(path).also { if (!it.matches(Sha)) ambiguousRelease() }
        return downloadBound(account, path, expected, cycleQuery(account) + ("analysis_sha256" to expected))
    }

    @Throws(NativeAnalysisException::class)
    private suspend fun loadDataset(account: NativeAccount, release: Release): ByteArray {
        // The dataset URL must equal this exact literal, whose cycle matches AnnualCycle.
        if (account.context.optString("dataset_url") != "/api/planning-dataset?admission_cycle=2027_28") ambiguousRelease()
        val response = api.getBytes(
            "/api/planning-dataset", cycleQuery(account), account.token, account.analysisId)
        if (response.status == 401) throw NativeAnalysisException(
            "login_required", "登入已失效，請重新登入後繼續。")
        if (response.status == 409) ambiguousRelease()
        if (response.status != 200) analysisUnavailable()
        // Both the hash reported by the server and the digest of the bytes received must equal the
        // release's dataset hash.
        if (response.sha256 != release.datasetSha || digest(response.bytes) != release.datasetSha) ambiguousRelease()
        return response.bytes
    }

    private suspend fun downloadBound(
        account: NativeAccount,
        path: String,
        expected: String,
        query: Map<String, String>,
    ): ByteArray {
        val response = api.getBytes(path, query, account.token, account.analysisId)
        // A 302 redirect is treated like a 401, as a lost login.
        if (response.status == 401 || response.status == 302) throw NativeAnalysisException(
            "login_required", "登入已失效，請重新登入後繼續。")
        if (response.status == 409) ambiguousRelease()
        if (response.status != 200) analysisUnavailable()
        if (digest(response.bytes) != expected) ambiguousRelease()
        return response.bytes
    }

    internal class Release(account: NativeAccount) {
        /**
         * Building a Release throws release-changed on any mismatch, so every instance that exists
         * has passed the checks in init.
         */
        val json = account.context.optJSONObject("analysis_release") ?: ambiguousRelease()
        val files = json.optJSONObject("files") ?: ambiguousRelease()
        val datasetSha = json.optString("dataset_sha256")
        private val annual = account.cycle == AnnualCycle
        val hasPathwayRenderer: Boolean get() = files.has(PathwayRenderer)

        init {
            // The id is removed from a copy made through toString, so json itself keeps it for the
            // comparisons below.
            val release = JSONObject(json.toString()).apply { remove("analysis_release_id") }
            // optionalString maps an absent key and a non-string value to null, so a scope missing
            // on both sides still matches. The last check requires the id to be "ar1-" plus the
            // SHA-256 of the canonical release without its id.
            if (!account.context.optBoolean("analysis_release_required") ||
                account.cycle !in setOf("2026_27", AnnualCycle) ||
                account.analysisId != json.optString("analysis_release_id") ||
                json.optString("admission_cycle") != account.cycle ||
                json.optString("dataset_version") != account.context.optString("recommendation_data_version") ||
                optionalString(json, "dataset_scope") != optionalString(account.context, "dataset_scope") ||
                (annual && (!datasetSha.matches(Sha) || datasetSha != account.context.optString("dataset_sha256"))) ||
                account.analysisId != "ar1-" + digest(canonicalJson(release).encodeToByteArray())
            ) ambiguousRelease()
        }

        /**
         * /app.js always comes first. In each pair added below, the data file is listed before the
         * script that uses it.
         */
        fun dependencies(snapshot: JSONObject, mode: Mode): List<String> = buildList {
            add("/app.js")
            if (mode == Mode.Simulation) {
                // Simulation is offered only for the annual cycle. Other cycles get the
                // unavailable error.
                if (!annual) analysisUnavailable()
                add("/course-catalogue-data.js")
                add("/score-simulation-engine.js")
            } else {
                add("/band-outcomes.js")
                add("/band-outcomes-data.js")
                if (annual) {
                    addAll(listOf("/course-catalogue-data.js", "/course-faculty-data.js", "/course-display-data.js"))
                    if (files.has("/admissions-details-data.js")) {
                        addAll(listOf("/admissions-details-data.js", "/admissions-details.js"))
                    }
                    if (files.has("/recommendation-data.band-b.js")) {
                        addAll(listOf("/recommendation-data.band-b-data.js", "/recommendation-data.band-b.js"))
                    }
                    if (mode == Mode.Report && hasPathwayRenderer) add(PathwayRenderer)
                } else {
                    addAll(listOf("/programs-data.js", "/percentiles-data.js", "/mainland-admission-2025.js", "/recommendation-data.js"))
                    // Example: channels ["EAPP","JUPAS","X"] give the eapp and jupas packs, since
                    // X is dropped. Adding JUPAS again and applying distinct leaves [eapp, jupas],
                    // with JUPAS always present.
                    val profile = snapshot.optJSONObject("effective_profile") ?: snapshot.optJSONObject("profile")
                    val packs = profile?.optJSONArray("channels")?.let {
                        List(it.length()) { index -> LegacyPacks[it.optString(index)] }.filterNotNull()
                    }.orEmpty()
                    addAll((packs + LegacyPacks.getValue("JUPAS")).distinct())
                }
            }
        }
    }

    internal enum class Mode { Results, Report, Simulation }

    internal companion object {
        const val AnnualCycle = "2027_28"
        const val PathwayRenderer = "/pathway-recommendations.js"
        val sandboxOperation = Mutex()
        /**
         * Only lowercase hex matches, the same form digest produces.
         */
        val Sha = Regex("[a-f0-9]{64}")
        val CourseCode = Regex("JS[A-Z0-9]{4}")
        /**
         * Each channel maps to a lowercased path; for example HIGHER_DIPLOMA becomes
         * "/recommendation-data-higher_diploma.js". Locale.ROOT keeps the lowercasing the same in
         * every device locale.
         */
        val LegacyPacks = listOf(
            "JUPAS", "EAPP", "SSSDP", "HIGHER_DIPLOMA", "SELF_FINANCED_BACHELOR", "MAINLAND_DSE_SCHEME",
            "MACAO_UNDERGRADUATE", "UK_UNDERGRADUATE", "AUSTRALIA_UNDERGRADUATE", "SINGAPORE_UNDERGRADUATE",
            "OTHER_OVERSEAS_UNDERGRADUATE",
        ).associateWith { "/recommendation-data-${it.lowercase(Locale.ROOT)}.js" }

        fun cycleQuery(account: NativeAccount) = mapOf("admission_cycle" to account.cycle)
        fun optionalString(json: JSONObject, key: String): String? = json.opt(key) as? String
        /**
         * Gives 64 lowercase hex characters; each byte, negative ones included, formats as two
         * digits.
         */
        fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Produces JavaScript source that parses the given text as a JSON string literal.
         */
        fun parseJson(json: String) = "JSON.parse(${JSONObject.quote(json)})"

        /**
         * Keys are sorted and no whitespace is added, so {"b":1,"a":"x"} becomes {"a":"x","b":1}
         * whatever the key order was. Strings are quoted with any escaped slash put back as a
         * plain "/".
         */
        fun canonicalJson(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
                "${canonicalJson(key)}:${canonicalJson(value.get(key))}"
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
            is String -> JSONObject.quote(value).replace("\\/", "/")
            null, JSONObject.NULL -> "null"
            else -> value.toString()
        }

        suspend fun JavaScriptIsolate.eval(source: String): String = evaluateJavaScriptAsync(source).await()

        /** The helpers' form of eval: the source's result as the isolate returns it. */
        @JvmName("evalIn")
        suspend fun eval(isolate: JavaScriptIsolate, source: String): String = isolate.eval(source)

        /**
         * Cancelling the coroutine cancels the future. The listener runs on whichever thread
         * completes the future, where get() no longer blocks and rethrows the future's failure.
         */
        suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel(true) }
            addListener({
                try { continuation.resume(get()) } catch (error: Throwable) {
                    continuation.resumeWithException(error)
                }
            }, Executor { it.run() })
        }

        /**
         * Used wherever the server, release, hashes or snapshot disagree, so the caller reloads
         * instead of retrying.
         */
        fun ambiguousRelease(): Nothing = throw NativeAnalysisException(
            "analysis_release_changed", "分析版本已更新，請重新載入。原確認資料已保留，無需重新購買。")
        /**
         * The generic code for server errors, timeouts and unexpected exceptions inside analyze.
         */
        fun analysisUnavailable(): Nothing = throw NativeAnalysisException(
            "planning_results_unavailable", "分析資料暫時未能完成核對，請稍後重試。")
    }
}
