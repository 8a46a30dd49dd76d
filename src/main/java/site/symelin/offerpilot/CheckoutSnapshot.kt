/*
 * Holds saved checkout state (an optional pending object, an optional active order number and the
 * orders) and converts it to and from a version-1 JSON form. read returns an empty snapshot for
 * null and throws IOException on any malformed or inconsistent input.
 */
package site.symelin.offerpilot

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal data class CheckoutSnapshot(
    val pending: JSONObject? = null,
    val activeOrder: String? = null,
    val orders: List<CheckoutOrder> = emptyList(),
) {
    /**
     * Replaces an order with the same number in place, keeping list order; otherwise appends it.
     */
    fun replacing(order: CheckoutOrder): CheckoutSnapshot {
        val updated = if (orders.any { it.number == order.number }) orders.map { if (it.number == order.number) order else it }
        else orders + order
        return copy(orders = updated)
    }

    fun json(): JSONObject = JSONObject()
        .put("version", 1)
        .put("pending", pending)
        .put("active", activeOrder)
        .put("orders", JSONArray(orders.map { it.serialized() }))

    companion object {
        fun read(value: JSONObject?): CheckoutSnapshot {
            if (value == null) return CheckoutSnapshot()
            if (checkoutNumber(value, "version") != 1L) throw IOException()
            // A pending key that exists but is not an object fails; if the key is absent, pending
            // is null.
            val pending = value.optJSONObject("pending") ?: if (value.has("pending")) throw IOException() else null
            val active = checkoutText(value, "active")
            val orders = checkoutObjects(value.optJSONArray("orders") ?: throw IOException())
                ?.map { envelope ->
                    val body = envelope.optJSONObject("body") ?: throw IOException()
                    CheckoutOrder.read(body, checkoutText(envelope, "status_token"), checkoutText(envelope, "buyer_email")) ?: throw IOException()
                } ?: throw IOException()
            // The active number must match one of the read orders, so a dangling reference is
            // rejected.
            if (active != null && orders.none { it.number == active }) throw IOException()
            return CheckoutSnapshot(pending = pending, activeOrder = active, orders = orders)
        }
    }
}
