/*
 * Runs a native checkout as Compose-observable state. load restores a persisted snapshot of orders
 * and any pending create request, then the user moves through the Details, Review, Pending and
 * Order stages. Every suspend action runs through work, which drops re-entrant calls while busy
 * and turns a CheckoutIssue or IOException into message and hasError. Server results for product,
 * price, quote, create and status are accepted only when they match the current product, quantity
 * and discount. A create request is stored before it is sent, so recoverRequest can resend it
 * after a failure, and persist writes to store before it updates saved.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeCheckoutFlow(
    private val api: NativeApi,
    val store: NativeSecretFile,
) {
    // The fixture origin is always null in this build.
    private val fixtureOrigin: String? = api.origin.takeIf { false }

    /**
     * Snapshot last read from or written to store; persist replaces it, and checkOrder also
     * replaces it when only non-stored fields changed.
     */
    private var saved by mutableStateOf(CheckoutSnapshot())
    /**
     * Order number shown read-only; while set, order resolves to it instead of activeOrder, and
     * payment, polling and startNew are disabled.
     */
    private var viewingHistory by mutableStateOf<String?>(null)
    /**
     * Set only after a create or status check succeeds for the active order in this session, so
     * payment details loaded from storage stay hidden until confirmed.
     */
    private var latestStatus by mutableStateOf(false)

    var stage by mutableStateOf(CheckoutStage.Loading)
        private set
    var product by mutableStateOf<CheckoutProduct?>(null)
        private set
    var quantity by mutableStateOf(1)
        private set
    var email by mutableStateOf("")
        private set
    var discount by mutableStateOf("")
        private set
    var quote by mutableStateOf<CheckoutQuote?>(null)
        private set
    var minimumQuantity by mutableStateOf<Int?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var hasError by mutableStateOf(false)
        private set

    val pending: JSONObject? get() = saved.pending
    val order: CheckoutOrder?
        get() {
            // Returns null when the chosen number is not among saved orders.
            val current = viewingHistory ?: saved.activeOrder
            return saved.orders.find { it.number == current }
        }
    val otherOrders: List<CheckoutOrder>
        get() = saved.orders.asReversed().filter { it.number != order?.number }
    val historyOpen: Boolean get() = viewingHistory != null
    val canStartNew: Boolean
        get() = !historyOpen && (order?.paid == true || order?.failed == true)
    private val payment: JSONObject?
        get() = if (latestStatus && !historyOpen) order?.payment(product) else null
    val mobileUrl: String?
        get() = checkoutProviderUrl(payment?.checkoutText("url"), fixtureOrigin)
    /** Raw QR payloads are shown as they are; anything else goes through the provider URL check. */
    val qrSource: String?
        get() {
            // A mobile URL takes precedence; a QR is offered only when there is none.
            if (mobileUrl != null) return null
            val value = payment?.checkoutText("url_qrcode") ?: return null
            return if (isCheckoutQrData(value)) value
            else checkoutProviderUrl(value, fixtureOrigin, qr = true)
        }
    val shouldPoll: Boolean
        get() = !historyOpen && order?.let {
            it.status == "pending" &&
                (it.futureExpiry ||
                    it.body.checkoutText("payment_creation_state") == "unknown")
        } == true
    val confirmedQuote: CheckoutQuote?
        get() = quote?.takeIf {
            it.quantity == quantity &&
                it.discountCode == normalizedDiscount(discount)
        }

    suspend fun load() = work(
        "暫時未能存取受保護的訂單資料。請重新載入，以免重複建立訂單。",
    ) {
        stage = CheckoutStage.Loading
        try {
            // On a read failure the stage becomes Unavailable and the error is rethrown so work
            // shows the storage message.
            saved = withContext(Dispatchers.IO) { NativeCheckoutFlowLoad(this@NativeCheckoutFlow)() }
        } catch (error: IOException) {
            stage = CheckoutStage.Unavailable
            throw error
        }
        // A pending request wins over any order; if recovery fails, issue exits work with the
        // stage left at Pending.
        saved.pending?.let { request ->
            stage = CheckoutStage.Pending
            try {
                recoverRequest(request)
                return@work
            } catch (_: IOException) {
                issue("暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。")
            }
        }
        if (order != null) {
            stage = CheckoutStage.Order
            loadOrderProduct()
            try {
                checkOrder()
                return@work
            } catch (_: IOException) {
                issue("暫時無法查詢訂單。原訂單已保留，如已付款，請勿重複付款。")
            }
        }
        // Unavailable is set first so a failing loadPrice does not leave the screen at Loading.
        stage = CheckoutStage.Unavailable
        loadPrice()
        stage = CheckoutStage.Details
    }

    fun changeQuantity(value: Int) {
        // Values outside 1..10, the range loadPrice insists the server reports, are ignored.
        if (busy || value !in 1..10 || value == quantity) return
        quantity = value
        // The old quote no longer applies, so review must fetch a new one.
        quote = null
        minimumQuantity = null
        clearMessage()
    }

    fun changeEmail(value: String) {
        // Input is capped at 254 characters.
        if (!busy) email = value.take(254)
    }

    fun changeDiscount(value: String) {
        if (busy) return
        // The quote is kept, but confirmedQuote stops matching once the normalized code differs.
        discount = value.take(64)
        minimumQuantity = null
        clearMessage()
    }

    fun returnToDetails() {
        if (busy) return
        quote = null
        stage = CheckoutStage.Details
        clearMessage()
    }

    suspend fun review() = work("暫時未能確認價格或折扣，請稍後再試。") {
        // The checked value returned by checkoutEmail replaces the typed text.
        email = checkoutEmail(email)
            ?: issue("請輸入有效電郵，用於接收付款後的登入碼。")
        stage = CheckoutStage.Review
        updateQuote()
    }

    suspend fun refreshReviewQuote(
        requestedQuantity: Int = quantity,
        removeDiscount: Boolean = false,
    ) = work("暫時未能確認價格或折扣，請稍後再試。") {
        // Only acts while reviewing, and only for quantities 1..10.
        if (stage != CheckoutStage.Review || requestedQuantity !in 1..10) return@work
        quantity = requestedQuantity
        if (removeDiscount) discount = ""
        updateQuote()
    }

    suspend fun submit() = work("暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。") {
        // At most one order or pending request may exist, so a second create is never sent.
        if (order != null || pending != null) return@work
        val confirmed = confirmedQuote ?: return@work
        val emailValue = checkoutEmail(email)
            ?: issue("請核對收件電郵地址。")
        // The quote is fetched again and compared with the confirmed one, so the buyer never pays
        // a total they did not see.
        updateQuote()
        val current = confirmedQuote ?: return@work
        if (confirmed != current) {
            showChangedQuote(confirmed, current)
            return@work
        }
        val request = current.createRequest(emailValue)
        // The request is stored before sending, so an interrupted create can be resent from the
        // same data by load or retryRequest.
        persist(saved.copy(pending = request))
        stage = CheckoutStage.Pending
        recoverRequest(request)
    }

    suspend fun retryRequest() = work(
        "暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。",
    ) {
        pending?.let { recoverRequest(it) }
    }

    suspend fun refreshOrder(background: Boolean = false) = work(
        "暫時無法查詢訂單。原訂單已保留，如已付款，請勿重複付款。",
        silent = background,
    ) {
        // A background refresh skips the product reload and does not clear the message first, but
        // a successful check still clears it.
        if (order == null) return@work
        if (!background && !historyOpen) loadOrderProduct()
        checkOrder()
        clearMessage()
    }

    fun hideExpiredPayment() {
        if (!historyOpen && order?.let {
                it.status == "pending" && !it.futureExpiry
            } == true) {
            // Hides payment details once the pending order has expired.
            latestStatus = false
        }
    }

    suspend fun openMobile(launch: (String) -> Unit) = work(
        "暫時無法查詢訂單。原訂單已保留，如已付款，請勿重複付款。",
    ) {
        if (order == null || historyOpen) return@work
        // Product and status are refreshed first, so mobileUrl is built from a confirmed status.
        loadProduct()
        checkOrder()
        val url = mobileUrl
            ?: issue("原訂單暫未能在手機付款。請先重新核對訂單狀態。")
        launch(url)
    }

    suspend fun startNew() = work("購買資料暫時未能核對，請重新載入。") {
        if (!canStartNew) return@work
        // loadPrice runs first, so if it fails the finished order stays active.
        loadPrice()
        persist(saved.copy(activeOrder = null))
        latestStatus = false
        quantity = 1
        discount = ""
        quote = null
        minimumQuantity = null
        stage = CheckoutStage.Details
    }

    fun viewHistory(number: String) {
        // History is blocked while a create request is pending or when the number is unknown.
        if (busy || pending != null || saved.orders.none { it.number == number }) return
        viewingHistory = number
        stage = CheckoutStage.Order
        clearMessage()
    }

    fun closeHistory() {
        viewingHistory = null
        // Falls back to Details when no active order exists.
        stage = if (order != null) CheckoutStage.Order else CheckoutStage.Details
        clearMessage()
    }

    private suspend fun loadPrice() {
        val current = loadProduct()
        val response = api.get(
            "/api/payments/price",
            mapOf("admission_cycle" to "2027_28"),
        )
        if (response.status !in 200..299) {
            issue(checkoutError(response, "購買資料暫時未能核對，請重新載入。"))
        }
        val value = response.body
        // The price endpoint must report the same product as product-info and exactly the 1..10
        // quantity range.
        if (CheckoutProduct.read(value) != current ||
            checkoutNumber(value, "min_quantity") != 1L ||
            checkoutNumber(value, "max_quantity") != 10L
        ) {
            issue("購買資料已更新，請重新載入並核對價格。")
        }
    }

    private suspend fun loadProduct(): CheckoutProduct {
        // Cleared first so any failure leaves product null.
        product = null
        val response = api.get("/api/product-info")
        if (response.status !in 200..299) {
            issue(checkoutError(response, "購買資料暫時未能核對，請重新載入。"))
        }
        val value = response.body
        // Sales count as closed only when ok is true and sales_open is explicitly false; missing
        // fields do not block.
        if (value.checkoutBoolean("ok") == true &&
            value.checkoutBoolean("sales_open") == false
        ) {
            issue("目前暫停新購買。已有的登入碼權益仍可照常查閱。")
        }
        // product is assigned even when read returns null, before the elvis raises the issue.
        return CheckoutProduct.read(value).also { product = it }
            ?: issue("購買資料暫時未能核對，請重新載入。")
    }

    /** Failures while loading the product are ignored here. */
    private suspend fun loadOrderProduct() {
        try {
            // Lets the order view open even when product details cannot be fetched.
            loadProduct()
        } catch (_: CheckoutIssue) {
        } catch (_: IOException) {
        }
    }

    private suspend fun updateQuote() {
        // Cleared first so a failed quote leaves neither a stale quote nor a stale minimum.
        quote = null
        minimumQuantity = null
        val current = loadProduct()
        val request = JSONObject()
            .put("admission_cycle", "2027_28")
            .put("quantity", quantity)
            .put("discount_code", discount.trim())
        val response = api.post("/api/payments/quote", request)
        if (response.status !in 200..299 ||
            response.body.checkoutBoolean("ok") != true
        ) {
            // The minimum hint is set before the error message is raised.
            showMinimum(response.body)
            issue(checkoutError(response, "暫時未能確認價格或折扣，請稍後再試。"))
        }
        acceptQuote(response.body, current)
    }

    private fun acceptQuote(body: JSONObject, expectedProduct: CheckoutProduct) {
        val value = CheckoutQuote.read(body)
        if (CheckoutProduct.read(body) != expectedProduct ||
            value == null ||
            value.cycle != "2027_28" ||
            value.quantity != quantity ||
            value.discountCode != normalizedDiscount(discount)
        ) {
            issue("報價與購買資料不符，請重新核對金額。")
        }
        quote = value
        // Adopts the server's normalized discount code so confirmedQuote matches afterwards.
        discount = value.discountCode
        minimumQuantity = null
    }

    private suspend fun recoverRequest(request: JSONObject) {
        // A stored request without a readable expected_quote cannot be verified and is left
        // pending.
        val expectedQuote = request.optJSONObject("expected_quote")
            ?.let(CheckoutQuote::read)
            ?: issue("暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。")
        val response = api.post("/api/payments/create", request)
        val value = response.body
        val snapshot = CheckoutOrder.read(
            value, value.checkoutText("status_token"),
            request.checkoutText("buyer_email"),
        )?.takeIf {
            // A returned order is used only if its quote equals the one the buyer confirmed and
            // the provider is WeChat.
            it.quote == expectedQuote && it.body.checkoutText("provider") == "wechat"
        }
        // A failed order with payment_unavailable is still recorded, so it is kept rather than
        // retried.
        val liveError = snapshot?.failed == true &&
            value.checkoutBoolean("ok") == false &&
            value.checkoutText("error_code") == "payment_unavailable"
        if (snapshot != null &&
            (liveError ||
                (response.status in 200..299 && value.checkoutBoolean("ok") == true))
        ) {
            // Stores the order, drops the pending request and makes it the active order in one
            // write.
            persist(saved.replacing(snapshot).copy(pending = null, activeOrder = snapshot.number))
            stage = CheckoutStage.Order
            if (product == null) loadOrderProduct()
            latestStatus = true
            return
        }
        // A 2xx without an acceptable order keeps the pending request for a retry.
        if (response.status in 200..299) {
            issue("暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。")
        }
        val code = value.checkoutText("error_code")
        // On quote_changed the request is dropped and Review is restored with its quantity, email
        // and discount, then the new total is shown.
        if (response.status == 409 && code == "quote_changed") {
            persist(saved.copy(pending = null))
            stage = CheckoutStage.Review
            quantity = expectedQuote.quantity
            email = request.checkoutText("buyer_email").orEmpty()
            discount = expectedQuote.discountCode
            val returned = value.optJSONObject("quote")
            val returnedProduct = returned?.let(CheckoutProduct::read)
            if (returned != null && returnedProduct != null) {
                product = returnedProduct
                acceptQuote(returned, returnedProduct)
            } else {
                updateQuote()
            }
            confirmedQuote?.let { showChangedQuote(expectedQuote, it) }
            return
        }
        // Definitive rejections drop the request and return to Review; 408, 425, 429 and unlisted
        // codes keep it for retry.
        if (response.status in 400..499 &&
            response.status !in setOf(408, 425, 429) &&
            code in DefinitiveRejections
        ) {
            persist(saved.copy(pending = null))
            quantity = expectedQuote.quantity
            email = request.checkoutText("buyer_email").orEmpty()
            discount = expectedQuote.discountCode
            stage = CheckoutStage.Review
            quote = null
            showMinimum(value)
        }
        // Reached by every remaining case, including definitive rejections, so the server's error
        // text is still shown.
        issue(checkoutError(response, "暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。"))
    }

    private suspend fun checkOrder() {
        val current = order ?: return
        // Only checks of the active order change latestStatus; history checks leave it alone.
        val updating = saved.activeOrder == current.number
        try {
            val response = api.get(
                "/api/payments/status",
                mapOf("order_no" to current.number),
                headers = mapOf("X-HK3-Order-Token" to current.token),
            )
            val snapshot = if (response.status in 200..299) {
                current.update(response.body)
            } else {
                null
            } ?: issue(
                checkoutError(response, "暫時無法查詢訂單。原訂單已保留，如已付款，請勿重複付款。"),
            )
            // Bodies are compared as JSON text, so an identical response writes nothing.
            if (snapshot.body.toString() != current.body.toString()) {
                val updated = saved.replacing(snapshot)
                if (snapshot.serialized().toString() == current.serialized().toString()) {
                    // The stored form is unchanged, so only the in-memory state is updated.
                    saved = updated
                } else {
                    persist(updated)
                }
            }
            if (updating) latestStatus = true
        } catch (error: IOException) {
            // A failed check hides payment details until a later check succeeds.
            if (updating) latestStatus = false
            throw error
        } catch (error: CheckoutIssue) {
            if (updating) latestStatus = false
            throw error
        }
    }

    private fun showMinimum(body: JSONObject) {
        if (body.checkoutText("error_code") != "discount_min_quantity_not_met") return
        // Example: quantity 2 with min_purchase_quantity 5 needs quantity 2 and missing_quantity 3
        // in the body; minimumQuantity becomes 5.
        val minimum = checkoutNumber(body, "min_purchase_quantity") ?: return
        if (minimum <= quantity || minimum > 10 ||
            checkoutNumber(body, "quantity") != quantity.toLong() ||
            checkoutNumber(body, "missing_quantity") != minimum - quantity
        ) {
            return
        }
        minimumQuantity = minimum.toInt()
    }

    private fun showChangedQuote(before: CheckoutQuote, after: CheckoutQuote) {
        message = "報價已變更。原總價 ${checkoutMoney(before.amountCents)}，" +
            "新總價 ${checkoutMoney(after.amountCents)}。請重新核對及確認。"
        // Shown as an error so the buyer must confirm again.
        hasError = true
    }

    private suspend fun persist(value: CheckoutSnapshot) {
        try {
            // saved changes only after the write succeeds, so memory is never ahead of storage.
            withContext(Dispatchers.IO) { store.write(value.json()) }
        } catch (_: IOException) {
            issue("暫時未能存取受保護的訂單資料。請重新載入，以免重複建立訂單。")
        }
        saved = value
    }

    private suspend fun work(
        fallback: String,
        silent: Boolean = false,
        operation: suspend () -> Unit,
    ) {
        // A call made while another is running is dropped without a message.
        if (busy) return
        busy = true
        if (!silent) clearMessage()
        try {
            operation()
        } catch (issue: CheckoutIssue) {
            // CheckoutIssue carries a user-facing message; an IOException gets the caller's
            // fallback.
            message = issue.message.orEmpty()
            hasError = true
        } catch (_: IOException) {
            message = fallback
            hasError = true
        } finally {
            // Cleared even on failure so later actions are not blocked.
            busy = false
        }
    }

    private fun clearMessage() {
        message = ""
        hasError = false
    }
}

private const val ProductPath = "/api/product-info"

private const val PricePath = "/api/payments/price"

private const val QuotePath = "/api/payments/quote"

private const val CreatePath = "/api/payments/create"

private const val StatusPath = "/api/payments/status"

private const val SalesClosed = "目前暫停新購買。已有的登入碼權益仍可照常查閱。"

private const val ProductUnavailable = "購買資料暫時未能核對，請重新載入。"

private const val QuoteUnavailable = "暫時未能確認價格或折扣，請稍後再試。"

private const val RequestUnavailable = "暫時未能確認原購買請求。請重新核對，如已付款，請勿重複付款。"

private const val OrdersUnavailable = "暫時無法查詢訂單。原訂單已保留，如已付款，請勿重複付款。"

private const val StorageUnavailable = "暫時未能存取受保護的訂單資料。請重新載入，以免重複建立訂單。"

/**
 * Zone used to format receipt login times.
 */
private val HongKong: ZoneId = ZoneId.of("Asia/Hong_Kong")

/**
 * Create error codes after which a pending request is dropped instead of retried.
 */
internal val DefinitiveRejections = setOf(
    "sales_closed",
    "invalid_purchase_quantity",
    "contact_email_required",
    "contact_email_invalid",
    "discount_code_required",
    "discount_code_invalid",
    "discount_code_unavailable",
    "discount_code_exhausted",
    "discount_min_quantity_not_met",
    "quote_confirmation_required",
)

/**
 * Example: " ab c" becomes "ABC".
 */
internal fun normalizedDiscount(value: String): String = value.trim().uppercase().replace(" ", "")

// Builds one receipt entry per order code, using only status rows from the quoted admission cycle.
internal fun CheckoutOrder.receiptCodes(copy: AppTextCatalog, language: AppLanguage): List<CheckoutReceiptCode> {
    val currentCycle = quote?.cycle
    // Rows are keyed by code; a later row with the same code replaces an earlier one.
    val rows = body.optJSONArray("access_code_statuses")?.let { checkoutObjects(it) }.orEmpty()
        .filter { checkoutText(it, "purchase_admission_cycle") == currentCycle }
        .associateBy { checkoutText(it, "code") }
    val formatter = DateTimeFormatter
        .ofPattern(if (language == AppLanguage.English) "d MMM yyyy, HH:mm" else "yyyy/MM/dd HH:mm", language.locale)
        .withZone(HongKong)
    // Codes without a matching row get an empty status and no detail lines.
    return codes.map { code ->
        val row = rows[code]
        val status = row?.let { checkoutText(it, "status") }.orEmpty()
        val currentYear = checkoutYear(row?.let { checkoutText(it, "activation_admission_cycle") })
        val historicalYear = checkoutYear(row?.let { checkoutText(it, "last_activation_admission_cycle") })
        val firstSuccess = row?.let { checkoutText(it, "activated_at") }?.let {
            // Timestamps that fail to parse are left out.
            runCatching { formatter.format(OffsetDateTime.parse(it)) }.getOrNull()
        }
        val lines = mutableListOf<String>()
        if (currentYear != null) lines += copy.format("已啟用年度 {0}", currentYear)
        if (firstSuccess != null) lines += copy.format("首次成功登入 {0}（香港時間）", firstSuccess)
        // The last activation year is shown only when no current year is known and the status is
        // available or expired.
        if (currentYear == null && historicalYear != null && status in setOf("available", "expired")) {
            lines += copy.format("最遲啟用年度 {0}", historicalYear)
        }
        CheckoutReceiptCode(code, status, lines)
    }
}

// Formats cents as yuan, omitting a zero fraction.
fun checkoutMoney(cents: Int): String {
    // Example: 1205 cents gives "¥12.05" and 1200 gives "¥12".
    val yuan = cents / 100
    val fraction = cents % 100
    return "¥${yuan}${if (fraction == 0) "" else ".${fraction.toString().padStart(2, '0')}"}"
}

internal fun issue(message: String): Nothing = throw CheckoutIssue(message)

internal fun checkoutError(response: NativeResponse, fallback: String): String {
    // A missing or unlisted error_code yields the caller's fallback text.
    val code = checkoutText(response.body, "error_code") ?: return fallback
    return when (code) {
        "invalid_purchase_quantity" -> "購買數量須為 1 至 10 個。"
        "discount_code_required",
        "discount_code_invalid" -> "請核對折扣碼格式。"
        "discount_code_unavailable" -> "此折扣碼不可使用，請核對或移除折扣碼。"
        "discount_code_exhausted" -> "此折扣碼已達使用上限，請使用其他折扣碼或移除。"
        "discount_min_quantity_not_met" -> "購買數量未達折扣碼的最低要求。"
        "quote_confirmation_required" -> "購買資料已更新，請重新核對報價。"
        "contact_email_required" -> "請核對接收登入碼的電郵地址。"
        "contact_email_invalid" -> "請核對接收登入碼的電郵地址。"
        "sales_closed" -> SalesClosed
        "payment_channel_unavailable" -> "此付款方式暫時無法使用，請稍後再試。"
        "rate_limited" -> "操作較頻繁，請稍候再試。"
        "idempotency_conflict" -> "原購買請求與伺服器資料不一致。請聯絡客戶服務核對原請求。"
        else -> fallback
    }
}
