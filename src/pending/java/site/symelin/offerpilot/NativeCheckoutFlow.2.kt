package site.symelin.offerpilot

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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

private val HongKong: ZoneId = ZoneId.of("Asia/Hong_Kong")

/**
 * payment_channel_unavailable, rate_limited and idempotency_conflict have messages in
 * checkoutError but are left out of this set.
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
 * For example, " ab c " becomes "ABC".
 */
internal fun normalizedDiscount(value: String): String = value.trim().uppercase().replace(" ", "")

// Builds one receipt entry per order code, using only status rows from the quoted admission cycle.
fun CheckoutOrder.receiptCodes(copy: AppTextCatalog, language: AppLanguage): List<CheckoutReceiptCode> {
    val currentCycle = quote?.cycle
    val rows = body.optJSONArray("access_code_statuses")?.let { checkoutObjects(it) }.orEmpty()
        .filter { checkoutText(it, "purchase_admission_cycle") == currentCycle }
        .associateBy { checkoutText(it, "code") }
    val formatter = DateTimeFormatter
        .ofPattern(if (language == AppLanguage.English) "d MMM yyyy, HH:mm" else "yyyy/MM/dd HH:mm", language.locale)
        .withZone(HongKong)
    return codes.map { code ->
        val row = rows[code]
        val status = row?.let { checkoutText(it, "status") }.orEmpty()
        val currentYear = checkoutYear(row?.let { checkoutText(it, "activation_admission_cycle") })
        val historicalYear = checkoutYear(row?.let { checkoutText(it, "last_activation_admission_cycle") })
        val firstSuccess = row?.let { checkoutText(it, "activated_at") }?.let {
            // An unparseable activated_at is dropped, so the receipt still lists the code with no
            // first-login line.
            runCatching { formatter.format(OffsetDateTime.parse(it)) }.getOrNull()
        }
        val lines = mutableListOf<String>()
        if (currentYear != null) lines += copy.format("已啟用年度 {0}", currentYear)
        if (firstSuccess != null) lines += copy.format("首次成功登入 {0}（香港時間）", firstSuccess)
        // The latest historical year appears only when no current year is set and the status is
        // available or expired.
        if (currentYear == null && historicalYear != null && status in setOf("available", "expired")) {
            lines += copy.format("最遲啟用年度 {0}", historicalYear)
        }
        CheckoutReceiptCode(code, status, lines)
    }
}

// Formats cents as yuan, omitting a zero fraction.
fun checkoutMoney(cents: Int): String {
    // For example, 1250 gives ¥12.50, 1200 gives ¥12 and 5 gives ¥0.05.
    val yuan = cents / 100
    val fraction = cents % 100
    return "¥${yuan}${if (fraction == 0) "" else ".${fraction.toString().padStart(2, '0')}"}"
}

/**
 * Returning Nothing lets this end an elvis expression.
 */
internal fun issue(message: String): Nothing = throw CheckoutIssue(message)

internal fun checkoutError(response: NativeResponse, fallback: String): String {
    // A missing error_code or an unlisted code falls back to the caller's message.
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
