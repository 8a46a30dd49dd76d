/*
 * Stands in for the app's server: https://app.example (captcha and code sign-in, the account's
 * planning context, logout, checkout, score lock, calendar) and https://updates.example (the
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
    private val dataset = JSONObject()
        .put("admission_cycle", Cycle)
        .put("dataset_version", Version)
        .put("programmes", JSONArray(programmes.map { JSONObject().put("key", it).put("institution", "HKUST") }))
        .toString().toByteArray()
    private val datasetSha = sha256(dataset)
    // The release's analysis scripts; the engine's own jobs grow them.
    private val scripts = mapOf(
        "/app.js" to "window.OFFERPILOT_CYCLE = '2027_28';",
        "/band-outcomes-data.js" to "window.BAND_OUTCOMES_DATA = { bands: ['A', 'B', 'C'] };",
        "/band-outcomes.js" to "window.BAND_OUTCOME_ENGINE = { calculateVisualReport: data => " +
            "({ programmes: data.programmes.length, bands: window.BAND_OUTCOMES_DATA.bands }) };",
    )
    private val release = JSONObject()
        .put("admission_cycle", Cycle)
        .put("dataset_version", Version)
        .put("dataset_scope", Scope)
        .put("dataset_sha256", datasetSha)
        .put("files", JSONObject(scripts.mapValues { sha256(it.value.toByteArray()) }))
    // The release names itself by the SHA-256 of its canonical JSON, as the app verifies it.
    private val releaseId = "ar1-" + sha256(canonical(release).toByteArray())

    init {
        release.put("analysis_release_id", releaseId)
    }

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
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.apply {
            add("Content-Type", "application/json; charset=utf-8")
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
        "app.example GET /api/student/calendar" -> calendar(account(call))
        "app.example POST /api/student/calendar/reminders/language" -> {
            val account = account(call)
            if (call.body.opt("admission_cycle") != Cycle) refuse(400, "admission_cycle_invalid")
            val language = call.body.opt("language") as? String
            if (language !in setOf("zh-Hant", "zh-Hans", "en")) refuse(400, "language_invalid")
            account.reminderLanguage = language!!
            ok().put("admission_cycle", Cycle).put("language", language)
        }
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
}
