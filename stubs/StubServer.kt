/*
 * Stands in for the app's server: https://app.example (captcha and code sign-in, the account's
 * planning context, logout, checkout, score lock, the calendar with its writes, .ics and email reminders, the
 * analysis release, saved courses) and https://updates.example (the Android update feed), served over
 * HTTPS on 127.0.0.1:443 inside the test's JVM. The host names
 * reach it through stubs/hosts (-Djdk.net.hosts.file) and its certificate is trusted because
 * stubs/stub-tls.p12 is the JVM's truststore (-Djavax.net.ssl.trustStore); the server takes its
 * key from that same file. Everything is worked out from its own state and the small data below.
 * Billing takes no payment: every order stays pending, and only test code sets Order.paid.
 */
package site.symelin.offerpilot.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.management.ObjectName
import javax.management.StandardMBean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import jdk.security.jarsigner.JarSigner
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Stops the running copy; each Robolectric sandbox loads its own copy of StubServer. */
interface StubServerControlMBean {
    fun stop()
}

object StubServer : StubServerControlMBean {
    private const val Cycle = "2027_28"
    private const val Version = "2027_28-hkust-pilot-v1"
    private const val Scope = "HKUST_JUPAS_PILOT"
    private const val UnitCents = 19_900
    private val HongKong = ZoneId.of("Asia/Hong_Kong")
    // Codes sold for 2027/28 entitle their holder until the cycle ends.
    private val CodeExpiry = OffsetDateTime.parse("2028-09-01T00:00+08:00").toInstant()
    private val Control = ObjectName("site.symelin.offerpilot.stubs:type=StubServer")
    private val random = SecureRandom()
    // Letters and digits that cannot be misread for one another, for captchas and login codes.
    private const val Legible = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private val programmes = listOf(
        5101, 5102, 5103, 5118, 5181, 5212, 5220, 5230, 5240, 5250, 5260,
        5270, 5282, 5300, 5311, 5312, 5313, 5314, 5315, 5316, 5317, 5318,
        5331, 5332, 5411, 5412, 5711, 5712, 5811, 5812, 5813, 5814, 5822, 5901,
    ).map { "jupas:JS$it" }
    // The analysis release (its scripts, dataset and id) is made from `courses`, declared below.
    private val dataset by lazy { analysisDataset() }
    private val datasetSha by lazy { sha256(dataset) }
    /** The bytes served for each of the release's scripts; a test may swap them for others than the release lists. */
    val scripts: MutableMap<String, ByteArray> by lazy { analysisScripts() }
    private val release by lazy {
        JSONObject()
            .put("admission_cycle", Cycle)
            .put("dataset_version", Version)
            .put("dataset_scope", Scope)
            .put("dataset_sha256", datasetSha)
            .put("files", JSONObject(scripts.mapValues { sha256(it.value) }))
            // The release names itself by the SHA-256 of its canonical JSON, as the app verifies it.
            .let { it.put("analysis_release_id", "ar1-" + sha256(canonical(it).toByteArray())) }
    }
    private val releaseId get() = release.getString("analysis_release_id")

    /**
     * The small course data every computed answer starts from (analysis, pathways, saved courses,
     * premium tools): each course's JUPAS code, its weighting of subjects (missing ones weigh 1),
     * the best N subjects it counts, its minimum levels, and last year's admission scores. Courses
     * of the other pathways (self-financed, sub-degree, Mainland, overseas) carry their channel,
     * country, level and subject category with direction; the JUPAS ones leave them as they are. A
     * course not offered this cycle is still known (saved earlier) but has no analysis.
     */
    class Course internal constructor(
        val key: String,
        val institution: String,
        val code: String,
        val name: String,
        val nameEn: String,
        val weights: Map<String, Double>,
        val bestOf: Int,
        val minimum: Map<String, Int>,
        val lowerQuartile: Double,
        val median: Double,
        val upperQuartile: Double,
        val channel: String = "JUPAS",
        val country: String = "Hong Kong",
        val level: String = "degree",
        val category: String = "",
        val direction: String = "",
        val offered: Boolean = true,
    ) {
        /** This course's score from DSE levels 1..7 (5** = 7): the best N weighted subjects. */
        fun score(scores: Map<String, Int>): Double =
            scores.filterKeys { it != "citizenship" }.map { (subject, level) -> level * (weights[subject] ?: 1.0) }
                .sortedDescending().take(bestOf).sum()

        /** The subjects whose level is below this course's minimum (a missing subject counts as 0). */
        fun gaps(scores: Map<String, Int>) = minimum.filter { (subject, level) -> (scores[subject] ?: 0) < level }
    }
    private val core = mapOf("chinese" to 3, "english" to 3, "math" to 2)
    val courses = listOf(
        Course("jupas:JS6963", "HKU", "JS6963", "理學士", "Bachelor of Science", mapOf("math" to 1.5), 5, core, 24.0, 26.5, 29.0),
        Course("jupas:JS6054", "HKU", "JS6054", "工程學士", "Bachelor of Engineering", mapOf("math" to 1.5, "physics" to 1.5), 5, core + ("physics" to 3), 30.0, 33.0, 36.0),
        Course("jupas:JS4501", "CUHK", "JS4501", "內外全科醫學士", "Bachelor of Medicine and Bachelor of Surgery", mapOf("chemistry" to 1.5, "biology" to 1.5), 5, core + ("chemistry" to 4), 38.0, 40.5, 42.0),
        Course("jupas:JS4601", "CUHK", "JS4601", "工商管理學士", "Bachelor of Business Administration", mapOf("english" to 1.5, "math" to 1.5), 5, core + ("english" to 4), 27.0, 29.5, 32.0),
        Course("jupas:JS5101", "HKUST", "JS5101", "理學士（理學院）", "BSc in Science", mapOf("math" to 2.0), 5, core, 26.0, 28.5, 31.0),
        Course("jupas:JS5200", "HKUST", "JS5200", "工學士（工學院）", "BEng in Engineering", mapOf("math" to 2.0, "physics" to 1.5), 5, core + ("math" to 3), 31.0, 34.0, 37.0),
        Course("jupas:JS5300", "HKUST", "JS5300", "工商管理學士（商學院）", "BBA in Business", mapOf("english" to 1.5), 5, core + ("english" to 4), 25.0, 27.5, 30.0),
        Course("pathway:SF101", "HKU SPACE", "SF101", "應用科學學士（自資）", "BSc in Applied Science", emptyMap(), 5, core, 15.0, 17.5, 20.0, "SELF_FINANCED_BACHELOR", category = "science", direction = "physical_science"),
        Course("pathway:SF205", "CUSCS", "SF205", "工商管理學士（自資）", "BBA (self-financed)", mapOf("english" to 1.5), 5, core, 16.0, 18.5, 21.0, "SELF_FINANCED_BACHELOR", category = "business", direction = "business_admin"),
        Course("pathway:HD301", "HKU SPACE", "HD301", "工程高級文憑", "Higher Diploma in Engineering", emptyMap(), 5, mapOf("chinese" to 2, "english" to 2, "math" to 2), 10.0, 12.0, 14.0, "HIGHER_DIPLOMA", level = "subdegree", category = "engineering", direction = "civil_engineering"),
        Course("pathway:AD410", "CUSCS", "AD410", "電腦科學副學士", "Associate of Science in Computer Science", mapOf("math" to 1.5), 5, mapOf("chinese" to 2, "english" to 2, "math" to 2), 12.0, 14.0, 16.0, "HK_SUB_DEGREE", level = "subdegree", category = "engineering", direction = "computer_science"),
        Course("pathway:FD120", "HKU SPACE", "FD120", "健康科學基礎文憑", "Foundation Diploma in Health Science", emptyMap(), 5, mapOf("chinese" to 2, "english" to 2), 9.0, 11.0, 13.0, "HK_SUB_DEGREE", level = "foundation", category = "health", direction = "nursing"),
        Course("pathway:MD001", "中山大學", "MD001", "臨床醫學", "Clinical Medicine", mapOf("chemistry" to 1.5, "biology" to 1.5), 5, core + ("chemistry" to 3), 24.0, 26.0, 28.0, "MAINLAND_DSE_SCHEME", "Mainland China", category = "health", direction = "medicine"),
        Course("pathway:L100", "UCL", "L100", "經濟學理學士", "BSc Economics", mapOf("math" to 1.5), 5, core + ("math" to 5), 30.0, 32.0, 34.0, "UK_UNDERGRADUATE", "United Kingdom", category = "business", direction = "economics_study"),
        Course("jupas:JS6212", "HKU", "JS6212", "文學士（已停辦）", "Bachelor of Arts (discontinued)", emptyMap(), 5, core, 25.0, 27.0, 29.0, offered = false),
    )
    // The DSE subjects a score may be given for, as the planning and simulation pages key them.
    private val subjects = setOf(
        "chinese", "english", "math", "math_m1", "math_m2", "citizenship", "liberal", "chinese_culture", "eng_lit",
        "eng_tour", "history", "chinese_history", "geography", "ict", "economics", "accounting", "business", "bafs",
        "physics", "chemistry", "biology", "combined_sci", "visual_arts", "design", "pe", "chinese_music", "music",
        "religion", "other_lang",
    )

    private class Discount(val percent: Int, val minQuantity: Int, val limit: Int, var used: Int = 0)
    private val discounts = mapOf(
        "DSE2027" to Discount(10, 1, 100),
        "GROUP3" to Discount(20, 3, 100),
        "FIRST50" to Discount(50, 1, 1),
    )
    private val DiscountPattern = Regex("[A-Z0-9_-]{3,32}")

    class Order internal constructor(
        val number: String,
        internal val token: String,
        internal val key: String,
        internal val email: String,
        internal val quote: JSONObject,
        internal val codes: List<String>,
        internal val expiresAt: Long,
    ) {
        /** Whether the buyer paid. No stub code sets it: only a test marks an order paid. */
        @Volatile var paid = false
    }

    private class Captcha(val answer: String, val expiresAt: Instant)
    private class Account(val code: String, val activatedAt: OffsetDateTime) {
        // Set once planning confirms scores (POST /api/confirm-scores, the planning job's endpoint).
        var scoreLock: JSONObject? = null
        var reminderLanguage = "zh-Hant"
        // A paid 2027/28 code holds the annual entitlement; only test code takes it away.
        var annual = true
        val interview = InterviewState()
        // Saved courses: favourites with their notes, in the order saved, and the comparison.
        val favorites = LinkedHashMap<String, String>()
        var comparison = listOf<String>()
        var emailReminders = false
        // The calendar items by id, made on the first calendar call; each write raises its revision.
        var items: LinkedHashMap<String, JSONObject>? = null
    }

    private val orders = LinkedHashMap<String, Order>()
    private val captchas = HashMap<String, Captcha>()
    private var latestCaptcha: String? = null
    private val failures = HashMap<String, MutableList<Instant>>()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private var server: HttpsServer? = null
    private val state = Any()
    private val today = LocalDate.now(HongKong)

    @Synchronized
    fun start() {
        if (server != null) return
        val beans = ManagementFactory.getPlatformMBeanServer()
        // A copy loaded by another Robolectric sandbox may still hold the port.
        if (beans.isRegistered(Control)) beans.invoke(Control, "stop", null, null)
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("app.example"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/", ::handle)
            start()
        }
        beans.registerMBean(StandardMBean(this, StubServerControlMBean::class.java), Control)
    }

    override fun stop() {
        // HttpServer.stop waits for the handler thread, so it runs outside the state lock.
        val running = synchronized(this) { server.also { server = null } } ?: return
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(Control)
        running.stop(0)
    }

    /** For tests: the order with this number, to mark it paid. */
    fun order(number: String): Order? = synchronized(state) { orders[number] }

    /** For tests: the orders in the order they were made. */
    fun orders(): List<Order> = synchronized(state) { orders.values.toList() }

    /** For tests, which cannot read the picture: the answer to the latest unused captcha. */
    fun captchaAnswer(): String? = synchronized(state) { captchas[latestCaptcha]?.answer }

    /** For tests: ends the score lock of the account of this code, as a reset by the service would. */
    fun resetScoreLock(code: String) = synchronized(state) { accounts[code]?.scoreLock = null }

    /** For tests: takes the annual entitlement from (or gives it back to) the account of this code. */
    fun setAnnualEntitlement(code: String, held: Boolean) = synchronized(state) { accounts[code]?.annual = held }

    private class Refusal(val status: Int, val body: JSONObject) : Exception()

    private fun refuse(status: Int, code: String, details: JSONObject.() -> Unit = {}): Nothing =
        throw Refusal(status, JSONObject().put("ok", false).put("error_code", code).apply(details))

    private class Call(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val query by lazy {
            exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
        }
        val orderToken: String? = exchange.requestHeaders.getFirst("X-HK3-Order-Token")
        val releaseId: String? = exchange.requestHeaders.getFirst("X-Analysis-Release-Id")
        val token = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("hk3_access=") }?.substringAfter('=')
        val body: JSONObject by lazy {
            try {
                JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            } catch (_: JSONException) {
                refuse(400, "invalid_json")
            }
        }
        var cookie: String? = null
        // A file answer (script, dataset) instead of JSON, with its own headers.
        var file: ByteArray? = null
        var fileHeaders = mapOf<String, String>()

        private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        if (serveApk(call, exchange)) return
        val (status, body) = try {
            200 to synchronized(state) { route(call) }
        } catch (refusal: Refusal) {
            refusal.status to refusal.body
        } catch (error: Exception) {
            error.printStackTrace()
            500 to JSONObject().put("ok", false).put("error_code", "internal_error")
        }
        val file = call.file.takeIf { status == 200 }
        val bytes = file ?: body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.apply {
            if (file == null) add("Content-Type", "application/json; charset=utf-8") else call.fileHeaders.forEach(::add)
            add("Cache-Control", "no-store")
            call.cookie?.let { add("Set-Cookie", it) }
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: Call): JSONObject = when ("${call.host} ${call.route}") {
        // A release only once test code offers one (offerUpdate).
        "updates.example GET /api/android/updates/latest" -> ok().put("release", update ?: JSONObject.NULL)
        "app.example GET /api/login-captcha" -> captcha()
        "app.example POST /api/verify-code" -> verify(call)
        "app.example GET /api/planning-context" -> planningContext(call)
        "app.example GET /api/logout" -> ok().also { sessions.remove(call.token) }
        "app.example GET /api/product-info" -> product()
        "app.example GET /api/payments/price" -> {
            if (call.query["admission_cycle"] != Cycle) refuse(400, "admission_cycle_invalid")
            product().put("min_quantity", 1).put("max_quantity", 10)
        }
        "app.example POST /api/payments/quote" -> product().also { quote(call.body, it) }
        "app.example POST /api/payments/create" -> create(call.body)
        "app.example GET /api/payments/status" -> {
            val order = orders[call.query["order_no"]]?.takeIf { it.token == call.orderToken }
                ?: refuse(404, "order_not_found")
            orderView(order)
        }
        "app.example GET /api/score-lock" -> {
            val account = account(call)
            if (call.releaseId != null && call.releaseId != releaseId) refuse(409, "analysis_release_changed")
            val lock = account.scoreLock ?: JSONObject().put("locked", false).put("snapshot_id", JSONObject.NULL)
            JSONObject(lock.toString()).put("ok", true).put("admission_cycle", Cycle)
                .put("analysis_release_id", releaseId)
        }
        "app.example POST /api/confirm-scores" -> lockScores(account(call), call.body)
        "app.example POST /api/planning-profile-completion" -> {
            val account = account(call)
            val lock = account.scoreLock ?: refuse(409, "scores_not_confirmed")
            if (call.body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
            val supplements = call.body.optJSONObject("supplements") ?: refuse(400, "supplements_required")
            val profile = lock.getJSONObject("effective_profile")
            supplements.keys().forEach { profile.put(it, supplements.get(it)) }
            JSONObject(lock.toString()).put("ok", true)
        }
        "app.example GET /api/student/calendar" -> calendar(account(call), call.query)
        "app.example POST /api/student/calendar/items" -> addItem(account(call), call.body)
        "app.example POST /api/student/calendar/items/save",
        "app.example POST /api/student/calendar/items/confirm",
        "app.example POST /api/student/calendar/items/untrack" -> changeItem(account(call), call.route.substringAfterLast('/'), call.body)
        "app.example GET /api/student/calendar/items/latest" -> {
            val item = calendarItems(account(call))[call.query["id"].orEmpty()] ?: refuse(404, "item_not_found")
            ok().put("admission_cycle", Cycle).put("item", JSONObject(item.toString()))
        }
        "app.example GET /api/student/calendar/export.ics" -> ok().also {
            call.file = ics(account(call))
            call.fileHeaders = mapOf("Content-Type" to "text/calendar; charset=utf-8")
        }
        "app.example GET /api/student/calendar/reminders" -> emailReminders(account(call))
        "app.example POST /api/student/calendar/reminders/settings" -> {
            val account = account(call)
            if (call.body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
            val enabled = call.body.opt("enabled") as? Boolean ?: refuse(400, "enabled_invalid")
            val language = call.query["lang"]
            if (language !in setOf("zh-Hant", "zh-Hans", "en")) refuse(400, "language_invalid")
            account.emailReminders = enabled
            account.reminderLanguage = language!!
            emailReminders(account)
        }
        "app.example POST /api/student/calendar/reminders/language" -> {
            val account = account(call)
            if (call.body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
            val language = call.body.opt("language") as? String
            if (language !in setOf("zh-Hant", "zh-Hans", "en")) refuse(400, "language_invalid")
            account.reminderLanguage = language!!
            ok().put("admission_cycle", Cycle).put("language", language)
        }
        "app.example GET $SimulationPath" -> simulationState(call)
        "app.example POST $SimulationPath" -> simulationAction(call)
        "app.example GET $SimulationPath/legacy-export" -> legacyExport(call)
        "app.example GET /api/planning-dataset" -> analysisFile(call, dataset, "application/json; charset=utf-8")
        in scripts.keys.map { "app.example GET $it" } -> analysisScript(call)
        "app.example GET /api/pathway-recommendations" ->
            if (call.query["view"] == "summary") pathwaySummary(call) else pathwayRecommendations(call)
        "app.example GET /api/premium/interview" -> interviewState(call)
        "app.example POST /api/premium/interview" -> interviewAction(call)
        "app.example GET /report-font-data.json" -> {
            if (call.query["sha256"] != sha256(reportFont)) refuse(409, "analysis_release_changed")
            analysisFile(call, reportFont, "application/json; charset=utf-8")
        }
        "app.example GET /api/workspace/courses" -> savedCourses(account(call))
        "app.example POST /api/workspace/courses/favorite" -> saveFavorite(account(call), call.body)
        "app.example POST /api/workspace/courses/note" -> saveNote(account(call), call.body)
        "app.example POST /api/workspace/courses/comparison" -> saveComparison(account(call), call.body)
        else -> refuse(404, "not_found")
    }

    private fun ok() = JSONObject().put("ok", true)

    // Sign-in

    private fun captcha(): JSONObject {
        val answer = randomText(5, Legible)
        val image = BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            repeat(8) {
                color = Color(random.nextInt(0xFFFFFF))
                drawLine(random.nextInt(160), random.nextInt(60), random.nextInt(160), random.nextInt(60))
            }
            color = Color.DARK_GRAY
            font = Font(Font.SANS_SERIF, Font.BOLD, 30)
            answer.forEachIndexed { index, char -> drawString("$char", 12 + index * 28, 34 + random.nextInt(12)) }
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val token = randomText(32)
        captchas[token] = Captcha(answer, Instant.now().plusSeconds(300))
        latestCaptcha = token
        return ok().put("captcha_token", token)
            .put("captcha_image_data", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
    }

    private fun verify(call: Call): JSONObject {
        val code = (call.body.opt("code") as? String).orEmpty().uppercase().filterNot(Char::isWhitespace)
        val now = Instant.now()
        val recent = failures.getOrPut(code) { mutableListOf() }.apply { removeAll { it < now.minusSeconds(600) } }
        if (recent.size >= 5) refuse(429, "rate_limited")
        // A captcha answers one attempt, whatever its outcome.
        val captcha = captchas.remove(call.body.opt("captcha_token") as? String)
        val answer = (call.body.opt("captcha_answer") as? String).orEmpty().trim()
        if (captcha == null || captcha.expiresAt < now || !captcha.answer.equals(answer, ignoreCase = true)) {
            recent += now
            refuse(400, "captcha_invalid")
        }
        if (code.isEmpty()) refuse(400, "login_code_required")
        // Only a paid order's codes sign in.
        if (orders.values.none { it.paid && code in it.codes }) {
            recent += now
            refuse(403, "login_code_unavailable")
        }
        if (now >= CodeExpiry) refuse(403, "access_code_expired")
        accounts.getOrPut(code) { Account(code, OffsetDateTime.now(HongKong)) }
        val token = randomText(40)
        sessions[token] = code
        call.cookie = "hk3_access=$token; Path=/; Secure; HttpOnly; SameSite=Lax"
        return ok()
    }

    private fun account(call: Call): Account {
        val account = sessions[call.token]?.let(accounts::get)
            ?: refuse(401, "login_required") { put("authenticated", false) }
        if (Instant.now() >= CodeExpiry) refuse(403, "access_code_expired")
        if (call.query["admission_cycle"].let { it != null && it != Cycle }) refuse(400, "admission_cycle_invalid")
        return account
    }

    private fun planningContext(call: Call): JSONObject {
        account(call)
        return ok()
            .put("authenticated", true)
            .put("entitled", true)
            .put("admission_cycle", Cycle)
            .put("academic_year", "2027/28")
            .put("dataset_url", "/api/planning-dataset?admission_cycle=$Cycle")
            .put("dataset_scope", Scope)
            .put("dataset_sha256", datasetSha)
            .put("recommendation_data_version", Version)
            .put("analysis_release_id", releaseId)
            .put("analysis_release_required", true)
            .apply { if (call.query["analysis_bootstrap"] == "1") put("analysis_release", JSONObject(release.toString())) }
    }

    /** Checks a confirmation and locks the account's snapshot of it; the lock is what GET /api/score-lock answers. */
    private fun lockScores(account: Account, body: JSONObject): JSONObject {
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        if (account.scoreLock != null) refuse(409, "scores_already_locked")
        if (body.opt("recommendation_data_version") != Version) refuse(409, "recommendation_data_version_changed")
        val given = body.optJSONObject("scores") ?: refuse(400, "scores_required")
        val scores = given.keys().asSequence().associateWith { subject ->
            if (subject !in subjects) refuse(400, "subject_invalid") { put("subject", subject) }
            (given.get(subject) as? Int)?.takeIf { it in 1..7 } ?: refuse(400, "score_invalid") { put("subject", subject) }
        }
        listOf("chinese", "english", "math").firstOrNull { it !in scores }?.let { refuse(400, "core_subject_required") { put("subject", it) } }
        if (scores.keys.count { it != "citizenship" } < 5) refuse(400, "five_subjects_required")
        val preferences = body.optJSONArray("preferences") ?: refuse(400, "preferences_required")
        for (index in 0 until preferences.length()) {
            val preference = preferences.opt(index) as? String
            // A school outside JUPAS goes by its name in the app's directory (planning-preferences.json).
            if (preference == null || !preference.matches(Regex("school:\\S.*|program:[A-Za-z0-9_.-]+"))) refuse(400, "preference_invalid")
        }
        val profile = JSONObject((body.optJSONObject("profile") ?: JSONObject()).toString()).put("scores", JSONObject(scores))
        val best = scores.filterKeys { it != "citizenship" }.entries.sortedByDescending { it.value }.take(5)
        val now = Instant.now()
        val lock = JSONObject()
            .put("locked", true)
            .put("snapshot_id", "snap-" + sha256("${account.code}/$scores/$now".toByteArray()).take(24))
            .put("analysis_release_id", releaseId)
            .put("admission_cycle", Cycle)
            // The results are not out until the release day, so confirmed scores are estimates.
            .put("score_phase", "estimated")
            .put("effective_profile", profile)
            .put("preferences", JSONArray(preferences.toString()))
            .put("best5", JSONObject().put("total", best.sumOf { it.value }).put("subjects", JSONArray(best.map { it.key }))
                .put("manual_review_required", false))
            .put("confirmed_at", now.epochSecond)
        account.scoreLock = lock
        return JSONObject(lock.toString()).put("ok", true)
    }

    // Checkout

    private fun product() = ok()
        .put("admission_cycle", Cycle)
        .put("entry_year", 2027)
        .put("product_name", "OfferPilot 2027科大版")
        .put("product_display_name", "OfferPilot 港校智選｜2027升學規劃")
        .put("release_status", "formal")
        .put("sales_open", true)
        .put("formal_release_id", "2027_28-hkust-formal-v1")
        .put("entitlement_basis", "admission_cycle")
        .put("same_cycle_updates_included", true)
        .put("currency", "CNY")
        .put("dataset_version", Version)
        .put("release_id", Version)
        .put("dataset_sha256", datasetSha)
        .put("unit_amount_cents", UnitCents)
        .put("program_count", programmes.size)
        .put("dataset_scope", Scope)
        .put("verified_institutions", JSONArray(listOf("HKUST")))
        .put("verified_programme_keys", JSONArray(programmes))
        .put("algorithm_ids", JSONArray(listOf("HKUST_CATEGORY_A_2027")))

    /** Prices the request into target and returns the discount rule it used. */
    private fun quote(request: JSONObject, target: JSONObject): Discount? {
        if (request.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        val quantity = (request.opt("quantity") as? Int)?.takeIf { it in 1..10 }
            ?: refuse(400, "invalid_purchase_quantity")
        val code = (request.opt("discount_code") as? String).orEmpty().trim().uppercase().replace(" ", "")
        val rule = if (code.isEmpty()) null else {
            if (!DiscountPattern.matches(code)) refuse(400, "discount_code_invalid")
            val rule = discounts[code] ?: refuse(400, "discount_code_unavailable")
            if (quantity < rule.minQuantity) refuse(400, "discount_min_quantity_not_met") {
                put("min_purchase_quantity", rule.minQuantity).put("quantity", quantity)
                    .put("missing_quantity", rule.minQuantity - quantity)
            }
            if (rule.used >= rule.limit) refuse(400, "discount_code_exhausted")
            rule
        }
        val subtotal = UnitCents * quantity
        val discount = subtotal * (rule?.percent ?: 0) / 100
        target.put("unit_amount_cents", UnitCents)
            .put("quantity", quantity)
            .put("subtotal_cents", subtotal)
            .put("discount_code", code)
            .put("discount_amount_cents", discount)
            .put("amount_cents", subtotal - discount)
            .put("currency", "CNY")
            .put("admission_cycle", Cycle)
        return rule
    }

    private fun create(request: JSONObject): JSONObject {
        val key = (request.opt("idempotency_key") as? String)?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
            ?: refuse(400, "idempotency_key_invalid")
        val email = (request.opt("buyer_email") as? String).orEmpty().trim().lowercase()
        // The same request sent again (after a restart or a retry) finds the order it made.
        orders.values.firstOrNull { it.key == key }?.let { order ->
            val expected = request.optJSONObject("expected_quote") ?: JSONObject()
            if (order.email != email || order.quote.keys().asSequence().any { expected.opt(it) != order.quote.opt(it) }) {
                refuse(409, "idempotency_conflict")
            }
            return orderView(order).put("status_token", order.token)
        }
        if (request.opt("provider") != "wechat") refuse(400, "payment_channel_unavailable")
        if (email.isEmpty()) refuse(400, "contact_email_required")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) || email.length > 254) refuse(400, "contact_email_invalid")
        val quote = JSONObject()
        val rule = quote(request, quote)
        val expected = request.optJSONObject("expected_quote") ?: refuse(400, "quote_confirmation_required")
        if (quote.keys().asSequence().any { expected.opt(it) != quote.opt(it) }) {
            refuse(409, "quote_changed") { put("quote", product().apply { quote.keys().forEach { put(it, quote.opt(it)) } }) }
        }
        rule?.let { it.used++ }
        val order = Order(
            number = "OP" + randomText(14, "0123456789"),
            token = randomText(32),
            key = key,
            email = email,
            quote = quote,
            codes = List(quote.getInt("quantity")) { List(3) { randomText(4, Legible) }.joinToString("-") },
            expiresAt = Instant.now().epochSecond + 2 * 3600,
        )
        orders[order.number] = order
        return orderView(order).put("status_token", order.token)
    }

    private fun orderView(order: Order): JSONObject {
        val view = product()
        order.quote.keys().forEach { view.put(it, order.quote.opt(it)) }
        val pending = !order.paid && Instant.now().epochSecond < order.expiresAt
        view.put("order_no", order.number)
            .put("provider", "wechat")
            .put("status", if (order.paid) "paid" else if (pending) "pending" else "expired")
            .put("payment_creation_state", "ready")
            .put("expires_at", order.expiresAt)
            .put("product_year_status", "current")
            .put("manual_reconciliation_required", false)
        if (pending) {
            val page = "https://api.xunhupay.com/payments/wechat/index?order_no=${order.number}"
            view.put("payment", JSONObject().put("type", "xunhupay").put("configured", true)
                .put("url", page).put("url_qrcode", "$page&qrcode=1"))
        }
        if (order.paid) {
            // No mail leaves this machine, so the receipt asks the buyer to note the codes.
            view.put("email_sent", false)
                .put("access_code", order.codes.first())
                .put("access_codes", JSONArray(order.codes))
                .put("access_code_statuses", JSONArray(order.codes.map { code ->
                    val activated = accounts[code]?.activatedAt
                    JSONObject().put("code", code)
                        .put("status", if (activated != null) "activated" else "available")
                        .put("purchase_admission_cycle", Cycle)
                        .apply {
                            if (activated != null) put("activation_admission_cycle", Cycle).put("activated_at", activated.toString())
                        }
                }))
        }
        return view
    }

    // Calendar: official dates are set from the day the server started, so they stay ahead.

    private fun event(id: String, title: String, type: String, start: Long, end: Long?, time: String) = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("date_status", "confirmed")
        .put("precision", "datetime")
        .put("type", type)
        .put("start_date", today.plusDays(start).toString())
        .put("start_time", if (end == null) time else "09:00")
        .put("end_date", end?.let { today.plusDays(it).toString() }.orEmpty())
        .put("end_time", if (end == null) "" else time)
        .put("timezone", HongKong.id)
        .put("pathway", "JUPAS")
        .put("applicable_pathways", JSONArray(listOf("JUPAS")))

    private val events = listOf(
        event("jupas-application-deadline", "JUPAS 報名截止", "deadline", 5, null, "23:59"),
        event("jupas-choice-modification", "JUPAS 修改課程選擇", "window", 20, 30, "23:59"),
        event("dse-results-release", "文憑試放榜", "deadline", 45, null, "08:30"),
    )
    // Listed for reference only: no item tracks it, and it belongs to another track.
    private val referenceEvents = listOf(
        event("non-jupas-application", "自資院校申請截止", "deadline", 60, null, "17:00")
            .put("pathway", "Non-JUPAS").put("applicable_pathways", JSONArray(listOf("Non-JUPAS"))),
    )

    private fun calendarItems(account: Account): LinkedHashMap<String, JSONObject> = account.items ?: run {
        val start = account.activatedAt.toLocalDate()
        val items = events.map { event ->
            val date = LocalDate.parse(event.getString(if (event.getString("end_date").isEmpty()) "start_date" else "end_date"))
            item(account, event.getString("id"), event.getString("title"), date)
                .put("kind", "official").put("event_id", event.getString("id")).put("event", event)
                .put("planned_date", date.toString()).put("planned_time", "")
        } + item(account, "personal-statement", "準備個人陳述", start.plusDays(2))
            .put("kind", "custom").put("event_id", "")
            .put("custom_date", start.plusDays(2).toString()).put("custom_time", "20:00")
        LinkedHashMap(items.associateBy { it.getString("id") }).also { account.items = it }
    }

    /** A track keeps its events and the items of those events, personal items, and the item asked for. */
    private fun calendar(account: Account, query: Map<String, String>): JSONObject {
        val track = query["track"].orEmpty()
        fun inTrack(event: JSONObject?) = track.isEmpty() || event == null ||
            track in event.getJSONArray("applicable_pathways").let { list -> List(list.length()) { list.getString(it) } }
        val items = calendarItems(account).values.filter { inTrack(it.optJSONObject("event")) || it.getString("id") == query["item_id"] }
        return ok().put("admission_cycle", Cycle)
            .put("now", Instant.now().toString())
            .put("events", JSONArray((events + referenceEvents).filter(::inTrack)))
            .put("items", JSONArray(items.map { JSONObject(it.toString()) } + account.interview.invitations))
            .put("available_tracks", JSONArray(listOf("JUPAS", "Non-JUPAS")))
            .put("selection_scope", JSONObject().put("track", track).put("programme", query["programme"].orEmpty()))
    }

    private val TimePattern = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    /** The date and time (each may be empty) of an item's arrangement, its notes and, for a personal item, its title. */
    private fun arrange(item: JSONObject, body: JSONObject): JSONObject {
        val date = body.optString("date")
        val time = body.optString("time")
        if (date.isNotEmpty() && runCatching { LocalDate.parse(date) }.isFailure) refuse(400, "date_invalid")
        if (time.isNotEmpty() && !TimePattern.matches(time)) refuse(400, "time_invalid")
        val custom = item.getString("kind") == "custom"
        if (custom) {
            val title = body.optString("title").trim().ifEmpty { refuse(400, "title_required") }
            item.put("title", title)
        }
        val now = LocalDate.now(HongKong)
        val day = date.takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        return item.put(if (custom) "custom_date" else "planned_date", date)
            // No time is JSON null, as the app reads an untimed item.
            .put(if (custom) "custom_time" else "planned_time", time.ifEmpty { JSONObject.NULL })
            .put("notes", body.optString("notes"))
            .put("overdue", day != null && day < now)
            .put("due_soon", day != null && day >= now && day <= now.plusDays(7))
    }

    private fun addItem(account: Account, body: JSONObject): JSONObject {
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        val id = sha256(randomText(32).toByteArray()).take(32)
        val item = arrange(
            item(account, id, "", LocalDate.now(HongKong)).put("id", id).put("kind", "custom").put("event_id", ""),
            body,
        )
        calendarItems(account)[id] = item
        return ok().put("admission_cycle", Cycle).put("item", JSONObject(item.toString()))
    }

    /** save, confirm or untrack, at the revision the app holds: a stale one answers 409 with the latest. */
    private fun changeItem(account: Account, action: String, body: JSONObject): JSONObject {
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        val items = calendarItems(account)
        val item = items[body.optString("id")] ?: refuse(404, "item_not_found")
        if (body.opt("revision") != item.getInt("revision")) {
            refuse(409, "revision_conflict") { put("item", JSONObject(item.toString())) }
        }
        when (action) {
            "save" -> arrange(item, body)
            "confirm" -> item.put("needs_review", false)
            else -> items.remove(item.getString("id"))?.put("status", "untracked")
        }
        item.put("revision", item.getInt("revision") + 1)
        return ok().put("admission_cycle", Cycle).put("item", JSONObject(item.toString()))
    }

    /** The account's dated items as an iCalendar file, one all-day or timed event each. */
    private fun ics(account: Account): ByteArray {
        fun escape(text: String) = text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")
        val stamp = Instant.now().toString().replace("-", "").replace(":", "").substringBefore('.').removeSuffix("Z") + "Z"
        val lines = mutableListOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//OfferPilot//Calendar//EN")
        calendarItems(account).values.forEach { item ->
            val custom = item.getString("kind") == "custom"
            val date = item.getString(if (custom) "custom_date" else "planned_date").ifEmpty { return@forEach }.replace("-", "")
            val time = (item.opt(if (custom) "custom_time" else "planned_time") as? String).orEmpty().replace(":", "")
            lines += listOf("BEGIN:VEVENT", "UID:${item.getString("id")}@app.example", "DTSTAMP:$stamp")
            lines += if (time.isEmpty()) "DTSTART;VALUE=DATE:$date" else "DTSTART;TZID=${HongKong.id}:${date}T${time}00"
            lines += "SUMMARY:${escape(item.getString("title"))}"
            if (item.getString("notes").isNotEmpty()) lines += "DESCRIPTION:${escape(item.getString("notes"))}"
            lines += "END:VEVENT"
        }
        lines += "END:VCALENDAR"
        return lines.joinToString("\r\n", postfix = "\r\n").toByteArray()
    }

    private fun emailReminders(account: Account) = ok().put("admission_cycle", Cycle)
        .put("enabled", account.emailReminders).put("language", account.reminderLanguage)

    private fun item(account: Account, key: String, title: String, date: LocalDate): JSONObject {
        val now = LocalDate.now(HongKong)
        return JSONObject()
            .put("id", sha256("${account.code}/$key".toByteArray()).take(32))
            .put("revision", 1)
            .put("status", "todo")
            .put("title", title)
            .put("notes", "")
            .put("timezone", HongKong.id)
            .put("needs_review", false)
            .put("overdue", date < now)
            .put("due_soon", date >= now && date <= now.plusDays(7))
    }

    // Score simulation (premium): annual targets locked from the course table, mock exams, the
    // non-JUPAS advice; the JUPAS rows are the release's /score-simulation-engine.js's to compute.

    private const val SimulationPath = "/api/premium/simulation"
    private const val TargetLimit = 4
    private const val ExamPage = 3
    private val subjectLabels = mapOf(
        "chinese" to "中文", "english" to "英文", "math" to "數學", "math_m1" to "延伸（M1）", "math_m2" to "延伸（M2）",
        "citizenship" to "公民與社會發展", "physics" to "物理", "chemistry" to "化學", "biology" to "生物",
        "economics" to "經濟", "ict" to "資訊與通訊科技", "geography" to "地理", "history" to "歷史",
    )
    private class Simulation {
        var lock: JSONObject? = null
        var locks = 0
        val exams = mutableListOf<JSONObject>()
    }
    private val simulations = HashMap<String, Simulation>()

    private fun premiumAccount(call: Call): Account {
        val account = account(call)
        if (!account.annual) refuse(403, "premium_required") { put("message", "此功能需要本年度進階權益。") }
        if (call.releaseId != null && call.releaseId != releaseId) refuse(409, "analysis_release_changed")
        return account
    }

    private fun catalogueRow(course: Course) = JSONObject()
        .put("key", "${course.institution}:${course.code}")
        .put("id", "${course.institution}:${course.code}")
        .put("channel", "JUPAS")
        .put("institution", course.institution)
        .put("code", course.code)
        .put("name", course.name)
        .put("name_en", course.nameEn)
        .put("reference_year", "2026")

    private fun baselineScores(account: Account) = account.scoreLock?.optJSONObject("effective_profile")?.optJSONObject("scores")

    private fun simulationState(call: Call, account: Account = premiumAccount(call)): JSONObject {
        val simulation = simulations.getOrPut(account.code) { Simulation() }
        val scores = baselineScores(account)
        // Newest first; "before" pages on from an exam's id.
        val newest = simulation.exams.reversed()
        val from = call.query["before"]?.let { before -> newest.indexOfFirst { it.getString("id") == before } + 1 } ?: 0
        val page = newest.drop(from).take(ExamPage)
        val lockId = simulation.lock?.getString("id")
        val state = ok().put("admission_cycle", Cycle).put("analysis_release_id", releaseId)
            .put("lock", simulation.lock?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
            .put("subjects", JSONArray(scores?.keys()?.asSequence()?.sorted()?.map {
                JSONObject().put("key", it).put("label", subjectLabels[it] ?: it)
            }?.toList().orEmpty()))
            .put("catalogue", JSONArray(courses.filter { it.channel == "JUPAS" && it.offered }.map(::catalogueRow)))
            .put("limits", JSONObject().put("targets", TargetLimit))
            .put("baseline", scores?.let { JSONObject().put("scores", JSONObject(it.toString())) } ?: JSONObject.NULL)
            .put("exams", JSONArray(page.map { JSONObject(it.toString()) }))
            .put("pagination", JSONObject().put("next_before",
                if (from + page.size < newest.size) page.last().getString("id") else JSONObject.NULL))
            .put("exam_count", simulation.exams.size)
            // Exams recorded against targets since appended to are kept as the earlier version's.
            .put("legacy_count", simulation.exams.count { it.optString("target_lock_id") != lockId })
        if (scores == null) state.put("baseline_error", "請先在升學規劃確認基準成績。")
        call.query["exam_id"]?.let { id ->
            val exam = simulation.exams.firstOrNull { it.getString("id") == id } ?: refuse(404, "exam_not_found")
            state.put("selected_exam", JSONObject(exam.toString())).put("pathway_advice", pathwayAdvice(simulation, exam))
        }
        return state
    }

    /** Advice for the targets outside JUPAS: no score formula applies, so their requirements wait to be checked. */
    private fun pathwayAdvice(simulation: Simulation, exam: JSONObject): JSONObject {
        val lock = simulation.lock ?: refuse(409, "targets_not_locked")
        val keys = nativeKeys(lock).filterNot { Regex("^(HKU|CUHK|HKUST|CITYU|HKBU|POLYU|LU|EDUHK):JS").containsMatchIn(it) }
        return JSONObject().put("exam_id", exam.getString("id")).put("target_lock_id", lock.getString("id"))
            .put("analysis_release_id", releaseId)
            .put("results", JSONArray(keys.map { key ->
                JSONObject().put("target", JSONObject().put("key", key))
                    .put("academic", JSONObject().put("status", "review").put("checks", JSONArray()))
                    .put("plan", JSONObject().put("status", "unavailable").put("reason", "此課程不按文憑試成績計分，請查閱院校要求。"))
                    .put("reference", JSONObject().put("available", false))
            }))
    }

    private fun nativeKeys(lock: JSONObject) = lock.getJSONArray("target_keys").let { keys -> List(keys.length()) { keys.getString(it) } }

    private fun simulationAction(call: Call): JSONObject {
        val account = premiumAccount(call)
        val body = call.body
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        if (body.opt("analysis_release_id") != releaseId) refuse(409, "analysis_release_changed")
        val simulation = simulations.getOrPut(account.code) { Simulation() }
        val scores = baselineScores(account) ?: refuse(409, "baseline_required") { put("message", "請先在升學規劃確認基準成績。") }
        return when (val action = body.opt("action")) {
            "lock_targets", "append_targets" -> {
                if (body.opt("acknowledgement") != "annual_targets_v1") refuse(400, "acknowledgement_required")
                val current = simulation.lock
                if (action == "lock_targets" && current != null) refuse(409, "targets_locked") { put("message", "本年度心儀課程已確認。") }
                if (action == "append_targets" && (current == null || body.opt("target_lock_id") != current.getString("id"))) {
                    refuse(409, "target_lock_changed") { put("message", "已確認課程已更新，請重新載入。") }
                }
                val given = body.optJSONArray("target_keys") ?: refuse(400, "target_keys_required")
                val keys = List(given.length()) { given.opt(it) as? String ?: refuse(400, "target_invalid") }
                val before = current?.let(::nativeKeys).orEmpty()
                val known = courses.map(::catalogueRow).associateBy { it.getString("key") }
                if (keys.isEmpty() || keys.any { it !in known || it in before } || keys.distinct().size != keys.size) refuse(400, "target_invalid")
                if (before.size + keys.size > TargetLimit) {
                    refuse(400, "target_limit_exceeded") { put("message", "本年度最多確認 $TargetLimit 個心儀課程。") }
                }
                simulation.lock = JSONObject().put("id", "lock-${++simulation.locks}")
                    .put("target_keys", JSONArray(before + keys))
                    .put("targets", JSONArray((before + keys).map { known.getValue(it) }))
                    .put("baseline", JSONObject().put("scores", JSONObject(scores.toString())))
                simulationState(call, account)
            }
            "record_exam" -> {
                val lock = simulation.lock ?: refuse(409, "targets_not_locked") { put("message", "請先確認心儀課程。") }
                if (body.opt("target_lock_id") != lock.getString("id")) refuse(409, "target_lock_changed") { put("message", "已確認課程已更新，請重新載入。") }
                val given = body.optJSONObject("scores") ?: refuse(400, "scores_required")
                // Levels are 0 (U) to 7 (5**), one for each subject of the confirmed baseline.
                val mock = scores.keys().asSequence().associateWith { subject ->
                    (given.opt(subject) as? Int)?.takeIf { it in 0..7 }
                        ?: refuse(400, "score_invalid") { put("message", "請為每科選擇 U 至 5** 的等級。") }
                }
                if (given.length() != mock.size) refuse(400, "subject_invalid")
                val date = (body.opt("exam_date") as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?: refuse(400, "exam_date_invalid")
                val name = (body.opt("name") as? String).orEmpty().trim().take(120).ifEmpty { "模擬考 ${simulation.exams.size + 1}" }
                if (simulation.exams.any { it.getString("name") == name && it.getString("exam_date") == "$date" }) {
                    refuse(409, "exam_duplicate") { put("message", "同一日期已有同名的模擬考紀錄。") }
                }
                val exam = JSONObject().put("id", "exam-${simulation.exams.size + 1}").put("name", name)
                    .put("exam_date", "$date").put("scores", JSONObject(mock)).put("target_lock_id", lock.getString("id"))
                    .put("analysis_release_id", releaseId)
                simulation.exams += exam
                simulationState(call, account).put("item", JSONObject(exam.toString()))
                    .put("selected_exam", JSONObject(exam.toString())).put("pathway_advice", pathwayAdvice(simulation, exam))
            }
            else -> refuse(400, "action_invalid")
        }
    }

    /** The earlier version's records (exams against targets since appended to), as a backup to keep. */
    private fun legacyExport(call: Call): JSONObject {
        val account = premiumAccount(call)
        val simulation = simulations.getOrPut(account.code) { Simulation() }
        val lockId = simulation.lock?.getString("id")
        return ok().put("admission_cycle", Cycle).put("exported_at", Instant.now().toString())
            .put("records", JSONArray(simulation.exams.filter { it.optString("target_lock_id") != lockId }.map { JSONObject(it.toString()) }))
    }

    // Analysis release: the dataset and scripts the app's engine checks and runs. The logic
    // scripts are stubs/analysis/*.js; the course data scripts and the dataset are written from `courses`.

    private val institutions = mapOf(
        "HKU" to ("香港大學" to "The University of Hong Kong"),
        "CUHK" to ("香港中文大學" to "The Chinese University of Hong Kong"),
        "HKUST" to ("香港科技大學" to "The Hong Kong University of Science and Technology"),
    )

    private fun analysisDataset() = JSONObject()
        .put("admission_cycle", Cycle)
        .put("dataset_version", Version)
        .put("cohort_year", 2026)
        .put("formula_year", 2027)
        // The analysis is of this cycle's JUPAS courses.
        .put("courses", JSONArray(courses.filter { it.channel == "JUPAS" && it.offered }.map { course ->
            JSONObject().put("key", course.key).put("code", course.code).put("institution", course.institution)
                .put("weights", JSONObject(course.weights)).put("best_of", course.bestOf).put("minimum", JSONObject(course.minimum))
                .put("lower_quartile", course.lowerQuartile).put("median", course.median).put("upper_quartile", course.upperQuartile)
        }))
        .toString().toByteArray()

    private fun analysisScripts(): MutableMap<String, ByteArray> {
        fun data(name: String, value: JSONObject) = "window.$name = $value;\n".toByteArray()
        val logic = listOf("/app.js", "/band-outcomes-data.js", "/band-outcomes.js", "/score-simulation-engine.js")
            .associateWith { java.io.File("stubs/analysis$it").readBytes() }.toMutableMap()
        // The visual report's writer and the hash of its font come with the band outcomes.
        logic["/band-outcomes.js"] = logic.getValue("/band-outcomes.js") + java.io.File("stubs/analysis/report-pdf.js").readBytes() +
            "window.VISUAL_REPORT_FONT_SHA256 = '${sha256(reportFont)}';\n".toByteArray()
        return (logic + mapOf(
            "/course-catalogue-data.js" to data("COURSE_CATALOGUE_DATA", JSONObject().put("courses", JSONObject(courses.associate {
                it.key to JSONObject().put("code", it.code).put("institution", it.institution).put("name", it.name).put("nameEn", it.nameEn)
                    .put("weights", JSONObject(it.weights)).put("best_of", it.bestOf).put("minimum", JSONObject(it.minimum)).put("median", it.median)
            }))),
            "/course-faculty-data.js" to data("COURSE_FACULTY_DATA", JSONObject().put("institutions", JSONObject(institutions.mapValues {
                JSONObject().put("name", it.value.first).put("nameEn", it.value.second)
            }))),
            "/course-display-data.js" to data("COURSE_DISPLAY_DATA", JSONObject(courses.associate {
                it.key to JSONObject().put("source_url", "https://www.jupas.edu.hk/en/programme/${it.institution.lowercase()}/${it.code}/")
            })),
        )).toMutableMap()
    }

    /**
     * The report font the release names: two faces this machine has (Droid Sans Fallback for
     * Chinese, DejaVu Sans Bold for Latin text), each cut down to the characters the server's data
     * and the app's catalogues can put in a report, with its glyph id per character and its advance
     * widths in thousandths of an em, as the report writer embeds them.
     */
    private val reportFont by lazy {
        val characters = (java.io.File("stubs").walk() + java.io.File("src/main/assets").walk())
            .filter { it.isFile && it.extension in setOf("js", "kt", "json") }
            .flatMap { it.readText().codePoints().toArray().asSequence() }.toSet() + (0x20..0x7E)
        fun face(path: String): JSONObject {
            val whole = org.apache.fontbox.ttf.TTFParser().parse(org.apache.pdfbox.io.RandomAccessReadBufferedFile(path))
            val bytes = ByteArrayOutputStream().also {
                org.apache.fontbox.ttf.TTFSubsetter(whole).apply { addAll(characters) }.writeToStream(it)
            }.toByteArray()
            val font = org.apache.fontbox.ttf.TTFParser().parse(org.apache.pdfbox.io.RandomAccessReadBuffer(bytes))
            val glyphs = JSONObject()
            val widths = JSONObject()
            for (code in characters) {
                val glyph = font.unicodeCmapLookup.getGlyphId(code).takeIf { it > 0 } ?: continue
                glyphs.put(String(Character.toChars(code)), glyph)
                widths.put("$glyph", font.getAdvanceWidth(glyph) * 1000 / font.unitsPerEm)
            }
            return JSONObject().put("name", font.name).put("base64", Base64.getEncoder().encodeToString(bytes))
                .put("glyphs", glyphs).put("widths", widths)
        }
        JSONObject()
            .put("regular", face("/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf"))
            .put("bold", face("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"))
            .toString().toByteArray()
    }

    /** The account's file of the current release; an older release's request is refused as changed. */
    private fun analysisFile(call: Call, bytes: ByteArray, type: String): JSONObject {
        account(call)
        if (call.releaseId != releaseId) refuse(409, "analysis_release_changed")
        call.file = bytes
        call.fileHeaders = mapOf("Content-Type" to type, "X-OfferPilot-Dataset-SHA256" to datasetSha)
        return ok()
    }

    private fun analysisScript(call: Call): JSONObject {
        val path = call.route.substringAfter(' ')
        // A script is asked for by the hash the release lists for it.
        if (call.query["analysis_sha256"] != release.getJSONObject("files").optString(path)) refuse(409, "analysis_release_changed")
        return analysisFile(call, scripts.getValue(path), "text/javascript; charset=utf-8")
    }

    /** The summary view of the pathway recommendations the engine's report reads: one block per course the lock's scores meet. */
    private fun pathwaySummary(call: Call): JSONObject {
        val lock = account(call).scoreLock ?: refuse(409, "scores_not_confirmed")
        if (call.query["view"] != "summary") refuse(400, "view_invalid")
        if (call.releaseId != releaseId) refuse(409, "analysis_release_changed")
        val scores = lock.getJSONObject("effective_profile").getJSONObject("scores").let { json -> json.keys().asSequence().associateWith(json::getInt) }
        return ok().put("status", "ready").put("projection", "summary").put("admission_cycle", Cycle)
            .put("analysis_release_id", releaseId).put("baseline_snapshot_id", lock.getString("snapshot_id"))
            .put("blocks", JSONArray(courses.filter { it.gaps(scores).isEmpty() }.map {
                JSONObject().put("key", it.key).put("institution", it.institution).put("score", it.score(scores)).put("median", it.median)
            }))
    }

    // Interview practice (/api/premium/interview): this year's targets from the course table, a
    // small question bank, attempts with revisioned notes, and invitations that join the calendar.

    private class InterviewState {
        val targets = mutableListOf<String>()
        val attempts = LinkedHashMap<String, JSONObject>()
        val invitations = mutableListOf<JSONObject>()
    }

    /** One question in both practice languages: text, example answer, points and follow-ups. */
    private class InterviewQuestion(val id: String, val text: List<String>, val example: List<String>, val points: List<List<String>>, val followUps: List<List<String>>)

    private const val InterviewTargets = 4
    private const val InterviewNoteLimit = 4000
    private val interviewLanguages = listOf("zh-Hant", "en")
    private val interviewBank = listOf(
        InterviewQuestion(
            "intro", listOf("請簡單介紹你自己。", "Please introduce yourself briefly."),
            listOf("我是一名喜歡解難的學生，曾帶領學會籌辦科學周……", "I am a student who enjoys solving problems; I led our science society's science week…"),
            listOf(listOf("一至兩個具體經歷", "One or two concrete experiences"), listOf("與課程相關的興趣", "Interests linked to the course")),
            listOf(listOf("這個經歷令你學到甚麼？", "What did that experience teach you?")),
        ),
        InterviewQuestion(
            "challenge", listOf("分享一次你克服困難的經驗。", "Tell us about a time you overcame a difficulty."),
            listOf("中四時我的數學成績下滑，我每星期整理錯題……", "In Form 4 my maths results fell, so I reviewed my mistakes every week…"),
            listOf(listOf("情境、行動、結果", "Situation, action, result"), listOf("你的反思", "What you learnt")),
            listOf(listOf("如果再發生一次，你會怎樣做？", "What would you do differently next time?")),
        ),
        InterviewQuestion(
            "teamwork", listOf("你在小組中通常擔當甚麼角色？", "What role do you usually take in a group?"),
            listOf("我多數負責協調進度，確保每位組員清楚分工……", "I usually coordinate the schedule so everyone knows their part…"),
            listOf(listOf("具體例子", "A specific example"), listOf("如何處理分歧", "How you handle disagreement")),
            listOf(listOf("組員不合作時你會怎樣？", "What do you do when a member does not cooperate?")),
        ),
    )
    // Each institution's interview as its applicants meet it; HKUST holds them in English.
    private val interviewArrangements = mapOf(
        "HKU" to "小組討論約 15 分鐘，其後個別提問。",
        "CUHK" to "個人面試約 10 分鐘，可能包括情境題。",
        "HKUST" to "以英文進行的小組面試。",
    )

    private fun interviewCourse(course: Course) = JSONObject()
        .put("key", course.key).put("institution", course.institution).put("code", course.code)
        .put("programme_code", course.code).put("name", course.name).put("name_en", course.nameEn)

    private fun interviewAccount(call: Call): Account {
        val account = account(call)
        if (!account.annual) refuse(403, "annual_entitlement_required") { put("message", "此帳戶未有本年度面試練習權益。") }
        return account
    }

    private fun attemptView(attempt: JSONObject): JSONObject {
        val view = JSONObject(attempt.toString())
        // Examples, points and follow-ups appear only once the attempt is submitted.
        if (attempt.getString("state") != "submitted") {
            val questions = view.getJSONArray("questions")
            for (index in 0 until questions.length()) {
                questions.getJSONObject(index).apply { remove("example"); remove("points"); remove("follow_ups") }
            }
        }
        return view
    }

    private fun interviewState(call: Call): JSONObject {
        val state = interviewAccount(call).interview
        call.query["attempt_id"]?.let { id ->
            return ok().put("attempt", attemptView(state.attempts[id] ?: refuse(404, "attempt_not_found")))
        }
        val records = state.attempts.values.sortedByDescending { it.getLong("updated_at") }.map { attempt ->
            JSONObject().put("id", attempt.get("id")).put("target_key", attempt.get("target_key")).put("name", attempt.get("name"))
                .put("state", attempt.get("state"))
                .put("updated_at", Instant.ofEpochSecond(attempt.getLong("updated_at")).atZone(HongKong).toLocalDate().toString())
        }
        if (call.query["archive"] == "1") return ok().put("records", JSONArray(records)).put("legacy", JSONArray())
        val targets = state.targets.map { key -> courses.first { it.key == key } }
        val desk = targets.map { course ->
            val attempts = state.attempts.values.filter { it.getString("target_key") == course.key }
            interviewCourse(course)
                .put("interview_status", when {
                    attempts.any { it.getString("state") == "open" } -> "in_progress"
                    attempts.isNotEmpty() -> "submitted"
                    else -> "none"
                })
                .put("english_only", course.institution == "HKUST")
                .put("arrangement", JSONArray(listOfNotNull(interviewArrangements[course.institution])))
        }
        return ok().put("admission_cycle", Cycle)
            .put("limits", JSONObject().put("targets", InterviewTargets))
            .put("languages", JSONArray(interviewLanguages))
            .put("lock", if (targets.isEmpty()) JSONObject.NULL else JSONObject().put("targets", JSONArray(targets.map(::interviewCourse))))
            .put("catalogue", JSONArray(courses.filter { it.channel == "JUPAS" && it.offered }.map(::interviewCourse)))
            .put("desk", JSONArray(desk))
            .put("open_attempt", records.firstOrNull { it.get("state") == "open" } ?: JSONObject.NULL)
    }

    private fun interviewAction(call: Call): JSONObject {
        val account = interviewAccount(call)
        val state = account.interview
        val body = call.body
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        return when (body.opt("action")) {
            "lock", "append_targets" -> {
                if ((body.get("action") == "lock") != state.targets.isEmpty()) refuse(409, "targets_lock_changed")
                val keys = body.optJSONArray("course_keys")?.let { array -> (0 until array.length()).map { array.opt(it) } }.orEmpty()
                if (keys.isEmpty() || keys.any { key -> courses.none { it.key == key } }) refuse(400, "course_keys_invalid")
                val added = keys.map { it as String }.distinct().filter { it !in state.targets }
                if (state.targets.size + added.size > InterviewTargets) refuse(409, "targets_limit_reached")
                state.targets += added
                ok().put("lock", JSONObject().put("targets", JSONArray(state.targets.map { key -> interviewCourse(courses.first { it.key == key }) })))
            }
            "start" -> {
                val target = (body.opt("target_key") as? String) ?: state.targets.firstOrNull() ?: refuse(409, "targets_not_locked")
                if (target !in state.targets) refuse(400, "target_invalid")
                val language = body.opt("language") as? String
                if (language !in interviewLanguages) refuse(400, "language_invalid")
                val course = courses.first { it.key == target }
                if (course.institution == "HKUST" && language != "en") refuse(400, "language_invalid")
                if (state.attempts.values.any { it.getString("target_key") == target && it.getString("state") == "open" }) {
                    refuse(409, "attempt_open") { put("message", "這個課程有未提交的練習，請先繼續或提交。") }
                }
                val side = if (language == "en") 1 else 0
                val name = if (language == "en") course.nameEn else course.name
                val questions = interviewBank.map { question ->
                    JSONObject().put("id", question.id).put("text", question.text[side]).put("example", question.example[side])
                        .put("points", JSONArray(question.points.map { it[side] })).put("follow_ups", JSONArray(question.followUps.map { it[side] }))
                } + JSONObject().put("id", "why").put("points", JSONArray()).put("follow_ups", JSONArray())
                    .put("example", if (language == "en") "Link what the course offers to your own experience." else "把課程的特色連繫到你自己的經歷。")
                    .put("text", if (language == "en") "Why do you want to study $name?" else "為甚麼想修讀$name？")
                val id = "att-" + randomText(12)
                state.attempts[id] = JSONObject()
                    .put("id", id).put("target_key", target).put("name", course.name).put("language", language)
                    .put("allowed_languages", JSONArray(if (course.institution == "HKUST") listOf("en") else interviewLanguages))
                    .put("questions", JSONArray(questions)).put("answers", JSONObject()).put("current_index", 0)
                    .put("state", "open").put("revision", 1).put("updated_at", Instant.now().epochSecond)
                ok().put("attempt", attemptView(state.attempts.getValue(id)))
            }
            "save", "submit" -> {
                val attempt = state.attempts[body.opt("attempt_id")] ?: refuse(404, "attempt_not_found")
                if (attempt.getString("state") == "submitted") refuse(409, "attempt_submitted")
                // A save from an older revision would overwrite notes saved since: the saved version is sent back instead.
                if (body.opt("revision") != attempt.getInt("revision")) {
                    refuse(409, "revision_conflict") { put("message", "已有較新的儲存版本。").put("attempt", attemptView(attempt)) }
                }
                val answers = body.optJSONObject("answers") ?: refuse(400, "answers_required")
                val ids = (0 until attempt.getJSONArray("questions").length()).map { attempt.getJSONArray("questions").getJSONObject(it).getString("id") }
                answers.keys().forEach { id ->
                    val note = answers.opt(id) as? String
                    if (id !in ids || note == null) refuse(400, "answer_invalid") { put("question", id) }
                    if (note.codePointCount(0, note.length) > InterviewNoteLimit) refuse(400, "note_too_long") { put("question", id) }
                }
                val index = body.opt("current_index") as? Int
                if (index == null || index !in ids.indices) refuse(400, "current_index_invalid")
                attempt.put("answers", JSONObject(answers.toString())).put("current_index", index)
                    .put("revision", attempt.getInt("revision") + 1).put("updated_at", Instant.now().epochSecond)
                if (body.get("action") == "submit") attempt.put("state", "submitted")
                ok().put("attempt", attemptView(attempt))
            }
            "invitation" -> {
                val target = body.opt("target_key") as? String
                if (target !in state.targets) refuse(400, "target_invalid")
                val date = runCatching { LocalDate.parse(body.opt("date") as? String) }.getOrNull() ?: refuse(400, "date_invalid")
                val time = (body.opt("time") as? String).orEmpty()
                if (time.isNotEmpty() && !time.matches(Regex("([01][0-9]|2[0-3]):[0-5][0-9]"))) refuse(400, "time_invalid")
                val course = courses.first { it.key == target }
                val item = item(account, "interview/$target/$date/$time", "${course.name} 面試", date)
                    .put("kind", "custom").put("event_id", "").put("custom_date", date.toString()).put("custom_time", time)
                state.invitations.removeAll { it.get("id") == item.get("id") }
                state.invitations += item
                ok().put("item", item)
            }
            else -> refuse(400, "action_invalid")
        }
    }

    // Saved courses: every write answers the whole new state, as GET /api/workspace/courses does.

    private const val ComparisonLimit = 4
    private const val NoteLimit = 1000

    private fun savedCourse(body: JSONObject): Course {
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        val key = body.opt("course_key") as? String
        return courses.firstOrNull { it.key == key } ?: refuse(400, "course_invalid")
    }

    private fun saveFavorite(account: Account, body: JSONObject): JSONObject {
        val course = savedCourse(body)
        if (body.optBoolean("saved", true)) {
            account.favorites.putIfAbsent(course.key, "")
        } else {
            account.favorites.remove(course.key)
            account.comparison -= course.key
        }
        return savedCourses(account)
    }

    private fun saveNote(account: Account, body: JSONObject): JSONObject {
        val course = savedCourse(body)
        val note = body.opt("note") as? String ?: refuse(400, "note_required")
        if (note.codePointCount(0, note.length) > NoteLimit) refuse(400, "note_too_long") { put("limit", NoteLimit) }
        if (course.key !in account.favorites) refuse(404, "favorite_not_found")
        account.favorites[course.key] = note
        return savedCourses(account)
    }

    private fun saveComparison(account: Account, body: JSONObject): JSONObject {
        if (body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
        val given = body.optJSONArray("comparison_keys") ?: refuse(400, "comparison_keys_required")
        val keys = (0 until given.length()).map { index ->
            val key = given.opt(index) as? String
            courses.firstOrNull { it.key == key } ?: refuse(400, "course_invalid")
        }.distinct()
        if (keys.size > ComparisonLimit) refuse(409, "comparison_limit") { put("limit", ComparisonLimit) }
        // A course compared before it was withdrawn may stay; it cannot be added now.
        keys.firstOrNull { !it.offered && it.key !in account.comparison }?.let {
            refuse(409, "course_unavailable") { put("course_key", it.key) }
        }
        account.comparison = keys.map { it.key }
        return savedCourses(account)
    }

    private fun savedCourses(account: Account): JSONObject {
        val scores = account.scoreLock?.getJSONObject("effective_profile")?.getJSONObject("scores")
            ?.let { given -> given.keys().asSequence().associateWith(given::getInt) }
        val saved = account.favorites.keys + account.comparison
        return ok().put("admission_cycle", Cycle)
            .put("favorites", JSONArray(account.favorites.map { (key, note) -> JSONObject().put("course_key", key).put("note", note) }))
            .put("comparison_keys", JSONArray(account.comparison))
            .put("unavailable_course_keys", JSONArray(courses.filter { !it.offered && it.key in saved }.map { it.key }))
            .put("pathway_catalogue", JSONArray(courses.map { course ->
                JSONObject().put("key", course.key)
                    .put("institution", course.institution)
                    .put("programme_code", course.code)
                    .put("name", course.name)
                    .put("englishName", course.nameEn)
                    .put("sources", JSONArray(listOf(JSONObject().put("title", "JUPAS ${course.code}")
                        .put("url", "https://www.jupas.edu.hk/en/programme/${course.institution.lowercase()}/${course.code}/"))))
                    // Only confirmed scores give a personal analysis.
                    .apply {
                        if (scores != null && course.offered) put("eligibility", JSONObject()
                            .put("score", course.score(scores))
                            .put("median", course.median)
                            .put("meets_minimum", course.gaps(scores).isEmpty()))
                    }
            }))
    }

    // Update feed

    // The offered release as the feed sends it.
    private var update: JSONObject? = null

    /** The offered release's APK, as served. */
    var updateApk = ByteArray(0)
        private set

    /** The certificate the update APKs are signed with: test code makes it the installed app's signer. */
    val signer: Certificate get() = signingKey.certificate

    private val signingKey by lazy {
        // The server's own key (stub-tls.p12) signs the APKs as well.
        val password = KeyStore.PasswordProtection(System.getProperty("javax.net.ssl.trustStorePassword").toCharArray())
        KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), password.password)
            .getEntry("stub", password) as KeyStore.PrivateKeyEntry
    }

    /**
     * For tests: the feed offers this version of the app from now on, as an APK built here (aapt packs a manifest of
     * the app's package, version and minimum SDK against framework-res.apk) and signed with [signer]. Returns the
     * feed's entry, which a test may alter (a wrong sha256 or apk_size) before the app reads it.
     */
    fun offerUpdate(versionCode: Int, forceUpdate: Boolean = false): JSONObject {
        val name = "0.$versionCode.0"
        val dir = Files.createTempDirectory("offerpilot-update").toFile()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="site.symelin.offerpilot" """ +
                """android:versionCode="$versionCode" android:versionName="$name"><uses-sdk android:minSdkVersion="26"/>""" +
                "<application/></manifest>",
        )
        val framework = System.getenv("ANDROID_FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I", framework, "-F", "$dir/unsigned.apk")
            .inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt could not package the update APK" }
        val signed = ByteArrayOutputStream()
        ZipFile(File(dir, "unsigned.apk")).use { JarSigner.Builder(signingKey).digestAlgorithm("SHA-256").build().sign(it, signed) }
        dir.deleteRecursively()
        val apk = signed.toByteArray()
        val release = JSONObject()
            .put("package_name", "site.symelin.offerpilot")
            .put("version_code", versionCode)
            .put("version_name", name)
            .put("min_sdk", 26)
            .put("apk_size", apk.size)
            .put("sha256", sha256(apk))
            .put("force_update", forceUpdate)
            .put("apk_path", "/api/android/updates/$versionCode.apk")
        synchronized(state) {
            update = release
            updateApk = apk
        }
        return release
    }

    /** For tests: the feed offers no release again. */
    fun withdrawUpdate() = synchronized(state) { update = null }

    private fun serveApk(call: Call, exchange: HttpExchange): Boolean {
        val apk = synchronized(state) { updateApk.takeIf { update != null && call.host == "updates.example" && call.route == "GET ${update!!.opt("apk_path")}" } }
            ?: return false
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, apk.size.toLong())
        exchange.responseBody.use { it.write(apk) }
        return true
    }

    private fun randomText(length: Int, alphabet: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789") =
        String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Sorted keys, no whitespace, "/" unescaped: the form the app hashes a release in. */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") {
            "${canonical(it)}:${canonical(value.get(it))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value).replace("\\/", "/")
        null, JSONObject.NULL -> "null"
        else -> value.toString()
    }

    // Pathways

    private val pathwayPageSize = 6
    private val categoryNames = mapOf("science" to "理學", "engineering" to "工程及科技", "health" to "醫學及健康", "business" to "商業及經濟")
    private val levelNames = mapOf("degree" to "學士", "subdegree" to "副學位", "foundation" to "預科")
    private val subjectNames = mapOf("chinese" to "中文", "english" to "英文", "math" to "數學", "physics" to "物理", "chemistry" to "化學", "biology" to "生物")

    /**
     * GET /api/pathway-recommendations, views workspace (every other pathway's block), details (one
     * block by key) and browse (the pathways with their counts, or one catalogue by block: a page of
     * its courses narrowed by level, subject and a search word). Every answer belongs to the
     * account's locked snapshot and checks each course against its scores.
     */
    private fun pathwayRecommendations(call: Call): JSONObject {
        val account = account(call)
        val lock = account.scoreLock ?: refuse(409, "scores_not_confirmed")
        val scores = lock.getJSONObject("effective_profile").getJSONObject("scores").let { given ->
            given.keys().asSequence().associateWith { given.getInt(it) }
        }
        val others = courses.filter { it.channel != "JUPAS" }.groupBy { "channel:${it.channel}" }
        val block = call.query["block"]
        val blocks = when (call.query["view"]) {
            "workspace" -> others.map { (key, group) -> pathwayBlock(key, group, scores) }
            "details" -> listOf(pathwayBlock(block.orEmpty(), others[block] ?: refuse(404, "block_not_found"), scores))
            "browse" -> if (block == null) {
                others.map { (key, group) -> pathwayBlockHead(key, group).put("catalogue_count", group.size) }
            } else {
                val catalogue = if (block == "region:hong_kong") courses.filter { it.country == "Hong Kong" && it.offered } else others[block] ?: refuse(404, "block_not_found")
                val level = call.query["level"].orEmpty()
                val subject = call.query["subject"].orEmpty()
                val words = call.query["q"].orEmpty().trim()
                val found = catalogue.filter { course ->
                    (level.isEmpty() || course.level == level) &&
                        (subject.isEmpty() || subject == course.category || subject == course.direction) &&
                        (words.isEmpty() || listOf(course.code, course.name, course.nameEn, course.institution).any { it.contains(words, ignoreCase = true) })
                }
                val page = call.query["page"]?.toIntOrNull()?.takeIf { it >= 1 } ?: refuse(400, "page_invalid")
                listOf(pathwayBlockHead(block, catalogue)
                    .put("courses", JSONArray(found.drop((page - 1) * pathwayPageSize).take(pathwayPageSize).map { pathwayRow(it, scores) }))
                    .put("catalogue_count", found.size)
                    .put("page_size", pathwayPageSize))
            }
            else -> refuse(400, "view_invalid")
        }
        val listed = blocks.flatMap { nativeRows(it) }.map { it.getString("code") }.toSet()
        return ok().put("status", "ready")
            .put("admission_cycle", Cycle)
            .put("analysis_release_id", releaseId)
            .put("baseline_snapshot_id", lock.getString("snapshot_id"))
            .put("blocks", JSONArray(blocks))
            .put("sources", JSONArray(courses.filter { it.code in listed }.map { pathwaySource(it) }))
    }

    private fun nativeRows(block: JSONObject) = block.keys().asSequence().mapNotNull { block.opt(it) as? JSONArray }
        .flatMap { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }.toList()

    private fun pathwayBlockHead(key: String, group: List<Course>) = JSONObject()
        .put("key", key)
        .put("channel", if (key.startsWith("channel:")) group.first().channel else "")
        .put("country", group.first().country)

    /**
     * One pathway's courses sorted by the student's scores: main recommendations at or above last
     * year's lower quartile, backups below it, and those needing a subject the student did not
     * take; the ones below a minimum level are only counted.
     */
    private fun pathwayBlock(key: String, group: List<Course>, scores: Map<String, Int>): JSONObject {
        val (eligible, short) = group.partition { it.gaps(scores).isEmpty() }
        val (main, backups) = eligible.partition { it.score(scores) >= it.lowerQuartile }
        val (missing, unmet) = short.partition { course -> course.gaps(scores).keys.any { it !in scores } }
        return pathwayBlockHead(key, group)
            .put("courses", JSONArray(main.map { pathwayRow(it, scores) }))
            .put("backup_courses", JSONArray(backups.map { pathwayRow(it, scores) }))
            .put("missing_courses", JSONArray(missing.map { pathwayRow(it, scores) }))
            .put("catalogue_count", group.size)
            .put("counts", JSONObject()
                .put("unmet_requirements", unmet.size)
                .put("missing_scores", missing.size)
                .put("backups_available", backups.size))
    }

    private fun pathwayRow(course: Course, scores: Map<String, Int>): JSONObject {
        val gaps = course.gaps(scores)
        val score = course.score(scores)
        val status = when {
            gaps.isEmpty() -> "eligible"
            gaps.keys.any { it !in scores } -> "missing"
            else -> "unmet"
        }
        val source = "src-${course.code}"
        return JSONObject()
            .put("key", course.key)
            .put("institution", course.institution)
            .put("programme_code", course.code)
            .put("code", course.code)
            .put("name", course.name)
            .put("display_name", course.name)
            .put("name_en", course.nameEn)
            .put("course_title", course.name)
            .put("browse_channel", course.channel)
            .put("subject_category", categoryNames[course.category].orEmpty())
            .put("formulas", JSONArray().put("最佳 ${course.bestOf} 科" + course.weights.entries.joinToString("") { (subject, weight) -> "，${subjectNames[subject] ?: subject} ×$weight" }))
            .put("requirements", JSONObject()
                .put("entry_year", "2027")
                .put("status", "complete")
                .put("course_title", course.name)
                .put("degree_class", levelNames[course.level])
                .put("source_ids", JSONArray().put(source))
                .put("clauses", JSONArray(course.minimum.map { (subject, level) ->
                    JSONObject().put("subject", subject).put("min_grade", level).put("op", "subject").put("label", subjectNames[subject] ?: subject)
                })))
            .put("evaluation", JSONObject().put("status", status))
            .put("admission_comparison", JSONObject()
                .put("kind", "actual_median")
                .put("year", "2026")
                .put("status", if (status == "missing") "missing_scores" else "ok")
                .put("reference_total", course.median)
                .put("student_total", score)
                .put("gap", score - course.median)
                .put("best_n", course.bestOf)
                .put("source_id", source))
    }

    private fun pathwaySource(course: Course) = JSONObject()
        .put("id", "src-${course.code}")
        .put("url", "https://courses.example/${course.code}")
        .put("title", "${course.institution} ${course.code} 課程資料")
        .put("institution", course.institution)
}
