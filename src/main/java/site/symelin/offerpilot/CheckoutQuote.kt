/*
 * Models a priced checkout quote, validating one from JSON and serializing it back for a payment
 * request. read accepts a quote only when its subtotal, discount and final amount agree
 * arithmetically. json writes the same fields, and createRequest embeds that JSON as
 * expected_quote together with a fresh random idempotency key.
 */
package site.symelin.offerpilot

import java.security.SecureRandom
import org.json.JSONObject

internal data class CheckoutQuote(
    val unitCents: Int,
    val quantity: Int,
    val subtotalCents: Int,
    val discountCode: String,
    val discountCents: Int,
    val amountCents: Int,
    val currency: String,
    val cycle: String
) {
    fun json(): JSONObject =
        JSONObject()
            .put("unit_amount_cents", unitCents)
            .put("quantity", quantity)
            .put("subtotal_cents", subtotalCents)
            .put("discount_code", discountCode)
            .put("discount_amount_cents", discountCents)
            .put("amount_cents", amountCents)
            .put("currency", currency)
            .put("admission_cycle", cycle)

    fun createRequest(email: String): JSONObject {
        // The 32 random bytes become 64 lowercase hex characters, two per byte, so each call
        // produces a new key.
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        return JSONObject()
            .put("admission_cycle", cycle)
            .put("provider", "wechat")
            .put("quantity", quantity)
            .put("buyer_email", email)
            .put("discount_code", discountCode)
            .put(
                "idempotency_key",
                key.joinToString("") { "%02x".format(it) }
            )
            .put("expected_quote", json())
    }

    companion object {
        fun read(value: JSONObject): CheckoutQuote? {
            val unit = value.checkoutNumber("unit_amount_cents")
                ?.takeIf { it in 1..999_900 } ?: return null
            val qty = value.checkoutNumber("quantity")
                ?.takeIf { it in 1..10 } ?: return null
            // The amounts must add up: a unit price of 9900 with quantity 2 needs a subtotal of
            // 19800 and a discount from 0 to 19799, and a discount of 1800 requires an amount of
            // 18000. A discount equal to the subtotal is rejected, so the amount is always at
            // least 1.
            val subtotal = value.checkoutNumber("subtotal_cents")
                ?.takeIf { it == unit * qty } ?: return null
            val discount = value.checkoutNumber("discount_amount_cents")
                ?.takeIf { it in 0 until subtotal } ?: return null
            val amount = value.checkoutNumber("amount_cents")
                ?.takeIf { it == subtotal - discount } ?: return null
            // A missing or null discount code means no discount code.
            val code = value.checkoutText("discount_code")
                ?: if (value.isNull("discount_code")) "" else return null
            val currency = value.checkoutText("currency")?.takeIf { it == "CNY" } ?: return null
            // The cycle is accepted only when checkoutYear yields a value for it.
            val cycle = value.checkoutText("admission_cycle")
                ?.takeIf { checkoutYear(it) != null } ?: return null
            return CheckoutQuote(
                unit.toInt(),
                qty.toInt(),
                subtotal.toInt(),
                code,
                discount.toInt(),
                amount.toInt(),
                currency,
                cycle
            )
        }
    }
}
