/*
 * Stands in for the app's server: https://app.example (captcha and code sign-in, the account's
 * planning context, logout, checkout, score lock, calendar, the analysis release) and https://updates.example (the
 * Android update feed), served over HTTPS on 127.0.0.1:443 inside the test's JVM. The host names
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
import java.io.FileInputStream
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import javax.imageio.ImageIO
import javax.management.ObjectName
import javax.management.StandardMBean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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
     * the best N subjects it counts, its minimum levels, and last year's admission scores.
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
        // No APK is published here, so the feed offers none.
        "updates.example GET /api/android/updates/latest" -> ok().put("release", JSONObject.NULL)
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
        "app.example GET /api/student/calendar" -> calendar(account(call))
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
        "app.example GET /api/pathway-recommendations" -> pathwaySummary(call)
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
            if (preference == null || !preference.matches(Regex("(school|program):[A-Za-z0-9_.-]+"))) refuse(400, "preference_invalid")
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

    private fun calendar(account: Account): JSONObject {
        val start = account.activatedAt.toLocalDate()
        val items = events.map { event ->
            val date = LocalDate.parse(event.getString(if (event.getString("end_date").isEmpty()) "start_date" else "end_date"))
            item(account, event.getString("id"), event.getString("title"), date)
                .put("kind", "official").put("event_id", event.getString("id")).put("event", event)
                .put("planned_date", date.toString()).put("planned_time", "")
        } + item(account, "personal-statement", "準備個人陳述", start.plusDays(2))
            .put("kind", "custom").put("event_id", "")
            .put("custom_date", start.plusDays(2).toString()).put("custom_time", "20:00")
        return ok().put("admission_cycle", Cycle)
            .put("now", Instant.now().toString())
            .put("events", JSONArray(events))
            .put("items", JSONArray(items))
            .put("available_tracks", JSONArray(listOf("JUPAS")))
            .put("selection_scope", JSONObject())
    }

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
    private val premium = HashSet<String>()
    private val simulations = HashMap<String, Simulation>()

    /** For tests: gives the account of this login code its annual premium entitlement (no stub path does). */
    fun grantPremium(code: String) = synchronized(state) { premium += code }

    private fun premiumAccount(call: Call): Account {
        val account = account(call)
        if (account.code !in premium) refuse(403, "premium_required") { put("message", "此功能需要本年度進階權益。") }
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
            .put("catalogue", JSONArray(courses.map(::catalogueRow)))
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
        .put("courses", JSONArray(courses.map { course ->
            JSONObject().put("key", course.key).put("code", course.code).put("institution", course.institution)
                .put("weights", JSONObject(course.weights)).put("best_of", course.bestOf).put("minimum", JSONObject(course.minimum))
                .put("lower_quartile", course.lowerQuartile).put("median", course.median).put("upper_quartile", course.upperQuartile)
        }))
        .toString().toByteArray()

    private fun analysisScripts(): MutableMap<String, ByteArray> {
        fun data(name: String, value: JSONObject) = "window.$name = $value;\n".toByteArray()
        val logic = listOf("/app.js", "/band-outcomes-data.js", "/band-outcomes.js", "/score-simulation-engine.js")
            .associateWith { java.io.File("stubs/analysis$it").readBytes() }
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
}
