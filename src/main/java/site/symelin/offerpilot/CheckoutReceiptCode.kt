/*
 * Wraps a receipt code and its status string; usable is true only for available or activated, and
 * label maps unknown statuses to a fallback.
 */
package site.symelin.offerpilot

data class CheckoutReceiptCode(val code: String, val status: String, val details: List<String>) {
    val usable get() = status == "available" || status == "activated"
    val label get() = when (status) {
        "available" -> "尚未啟用"
        "activated" -> "已啟用"
        "expired" -> "已到期"
        "unavailable" -> "暫不可使用"
        else -> "使用狀態待確認"
    }
}
