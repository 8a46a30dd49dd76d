/*
 * Wraps one checkout order's JSON body with its number, status token and buyer email, and derives
 * status, quote, notices and codes from the body on each access. read accepts a body only when
 * number, token, status and quote pass their checks. update swaps in a later response for the same
 * order and quote. payment hands out the payment block only once every readiness check holds, and
 * serialized writes a normalized copy.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class CheckoutOrder(
    val number: String,
    val token: String,
    val email: String,
    val body: JSONObject,
) {
    val status get() = checkoutText(body, "status")
    val quote get() = CheckoutQuote.read(body)
    val failed get() = status == "failed" && checkoutText(body, "payment_creation_state") == "failed"
    val paid get() = status == "paid"

    val serviceNotice get() = checkoutText(body, "product_year_status")?.let(CheckoutServiceNotices::get)

    /**
     * Checked in order: a true email_sent wins, then any non-blank email_error, then an explicit
     * false; otherwise a server notice is shown only if CheckoutEmailNotices contains it, else the
     * result is null.
     */
    val emailNotice get() = when {
        checkoutBoolean(body, "email_sent") == true -> "登入碼電郵已發送，請同時檢查垃圾郵件。"
        checkoutText(body, "email_error")?.isNotBlank() == true -> "登入碼電郵發送暫未確認；請先妥善記下本頁的登入碼，如有需要請聯絡客戶服務。"
        checkoutBoolean(body, "email_sent") == false -> "請妥善記下付款頁的登入碼；電郵尚待發送，如需協助請聯絡客戶服務。"
        else -> checkoutText(body, "email_status_notice")?.takeIf(CheckoutEmailNotices::contains)
    }

    /**
     * expires_at is compared in seconds with the current time; a missing value counts as 0, so the
     * order reads as expired.
     */
    val futureExpiry get() = (checkoutNumber(body, "expires_at") ?: 0L) > System.currentTimeMillis() / 1000

    /**
     * A non-empty access_codes list takes precedence over the single access_code; blanks and
     * duplicates are dropped, e.g. ["A","","A"] gives ["A"].
     */
    val codes get() = (checkoutStrings(body, "access_codes")?.takeIf { it.isNotEmpty() }
        ?: listOfNotNull(checkoutText(body, "access_code")))
        .filter { it.isNotBlank() }.distinct()

    /**
     * Null marks a rejected response: not ok, a different order number, an unaccepted status or a
     * changed quote.
     */
    fun update(response: JSONObject): CheckoutOrder? {
        if (checkoutBoolean(response, "ok") != true ||
            checkoutText(response, "order_no") != number ||
            checkoutText(response, "status") !in AcceptedStatuses ||
            CheckoutQuote.read(response) != quote) return null
        // A paid order is kept as is when the response would downgrade it or drop its access codes.
        if (paid && checkoutText(response, "status") != "paid") return this
        if (paid && codes.isNotEmpty() && checkoutStrings(response, "access_codes").isNullOrEmpty() &&
            checkoutText(response, "access_code").isNullOrBlank()) return this
        return copy(body = response)
    }

    fun payment(product: CheckoutProduct?): JSONObject? {
        // Only a pending order whose stored product equals the requested one can go further.
        if (product == null || CheckoutProduct.read(body) != product || status != "pending") return null
        if (quote?.cycle != "2027_28" || checkoutText(body, "provider") != "wechat" ||
            !futureExpiry || checkoutText(body, "payment_creation_state") != "ready" ||
            checkoutText(body, "product_year_status") != "current" ||
            checkoutBoolean(body, "manual_reconciliation_required") != false) return null
        // Even then, the payment block must have type xunhupay and be marked configured.
        return body.optJSONObject("payment")?.takeIf {
            checkoutText(it, "type") == "xunhupay" && checkoutBoolean(it, "configured") == true
        }
    }

    /**
     * checkNotNull throws when the body has no readable quote; only fields named in
     * StoredOrderFields are copied beside the quote JSON.
     */
    fun serialized() = JSONObject()
        .put(
            "body",
            checkNotNull(quote).json().put("order_no", number).also { normalized ->
                StoredOrderFields.forEach { field -> if (body.has(field)) normalized.put(field, body.opt(field)) }
            }
        )
        .put("status_token", token)
        .put("buyer_email", email)

    companion object {
        fun read(value: JSONObject, token: String?, email: String?) =
            checkoutText(value, "order_no")?.takeIf(OrderNumber::matches)?.let { number ->
                token?.takeIf(OrderToken::matches)?.let { rawToken ->
                    CheckoutOrder(number, rawToken, email ?: "", value)
                        .takeIf { checkoutText(value, "status") in AcceptedStatuses && CheckoutQuote.read(value) != null }
                }
            }
    }
}
