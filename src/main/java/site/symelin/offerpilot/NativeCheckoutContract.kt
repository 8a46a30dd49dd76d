/*
 * Validates and reads the data of a checkout for one admission cycle. Fixed tables give the
 * allowed order statuses, user-facing notices, payment hosts, the scoring algorithms for each
 * institution and the HKUST programme keys, and regexes give the allowed revision, digest, order
 * and token shapes. The helpers normalise a cycle, an email or a provider URL, and return null
 * when the input does not fit. The JSON readers return null when a value has the wrong type, so a
 * caller can reject a malformed payload as a whole.
 */
package site.symelin.offerpilot

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

private const val BatchScope = "VERIFIED_JUPAS_2027_BATCH"
const val CheckoutCycle = "2027_28"
const val CheckoutTitle = "OfferPilot 港校智選｜2027升學規劃"
private const val PilotScope = "HKUST_JUPAS_PILOT"

private val YearRange = Regex("""(\d{4})_(\d{2})""")
private val EmailPattern = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
/**
 * The version number runs from 1 to 999999 and cannot start with a zero.
 */
internal val Revision = Regex("""2027_28-hkust-pilot-v([1-9][0-9]{0,5})""")
internal val Digest = Regex("""[a-f0-9]{64}""")
internal val OrderNumber = Regex("""[A-Za-z0-9_-]{6,120}""")
internal val OrderToken = Regex("""[A-Za-z0-9_-]{20,128}""")
internal val ProgrammeKey = Regex("""jupas:JS[0-9]{4}""")
/**
 * Both spellings of cancelled are accepted as they arrive.
 */
internal val AcceptedStatuses = setOf("pending", "paid", "failed", "expired", "cancelled", "canceled", "closed")
private val CheckoutProviders = setOf("api.xunhupay.com", "api.dpweixin.com")
private const val CheckoutEmailPending =
    "請妥善記下付款頁的登入碼；電郵尚待發送，如需協助請聯絡客戶服務。"
private const val CheckoutEmailSent = "登入碼電郵已發送，請同時檢查垃圾郵件。"

internal val CheckoutServiceNotices = mapOf(
    "configuration_unverified" to "暫時無法核對此訂單的使用狀態。原訂單及付款紀錄已保留，請稍後重試或聯絡客戶服務。",
    "retired" to "此訂單屬於先前入學年度，登入碼不能用於目前服務。付款及原有紀錄已保留；請聯絡客戶服務核對，不會自動換發新年度權益或退款。",
    "not_active" to "此訂單的入學年度尚未開放，不能用於目前服務；請聯絡客戶服務核對。",
    "carryover" to "此訂單屬於上一個入學年度。尚未啟用且仍在期限內的登入碼可在目前年度首次啟用。請逐個核對下方狀態。",
)

internal val CheckoutEmailNotices =
    setOf(CheckoutEmailSent, CheckoutEmailUnconfirmed, CheckoutEmailPending)

private const val CheckoutEmailUnconfirmed =
    "登入碼電郵發送暫未確認；請先妥善記下本頁的登入碼，如有需要請聯絡客戶服務。"

internal val InitialAlgorithms = mapOf(
    "HKU" to listOf("HKU_CATEGORY_A_BEST6_2027"),
    "HKUST" to listOf("HKUST_CATEGORY_A_2027"),
    "LU" to listOf("LU_WEIGHTED_BEST5_2027"),
    "POLYU" to listOf("POLYU_WEIGHTED_BEST5_2027"),
)
/**
 * In `+`, the entries on the right replace matching keys, so HKU and POLYU get new lists, HKUST
 * and LU keep their initial lists, and HKBU is added.
 */
internal val ExpandedAlgorithms = InitialAlgorithms + mapOf(
    "HKU" to listOf("HKU_CATEGORY_A_BEST6_2027", "HKU_CATEGORY_A_COURSE_2027"),
    "POLYU" to listOf("POLYU_CATEGORY_A_COURSE_2027", "POLYU_WEIGHTED_BEST5_2027"),
    "HKBU" to listOf("HKBU_CATEGORY_A_COURSE_2027"),
)
/**
 * Each number becomes a key such as "jupas:JS5101", which matches ProgrammeKey.
 */
internal val HKUSTProgrammes = listOf(
    5101, 5102, 5103, 5118, 5181, 5212, 5220, 5230, 5240, 5250, 5260,
    5270, 5282, 5300, 5311, 5312, 5313, 5314, 5315, 5316, 5317, 5318,
    5331, 5332, 5411, 5412, 5711, 5712, 5811, 5812, 5813, 5814, 5822, 5901,
).map { "jupas:JS$it" }

val CheckoutInstitutionNames = mapOf(
    "HKBU" to "香港浸會大學",
    "HKU" to "香港大學",
    "HKUST" to "香港科技大學",
    "LU" to "嶺南大學",
    "POLYU" to "香港理工大學",
)

internal val StoredOrderFields = listOf(
    "status", "provider", "expires_at", "payment_creation_state", "product_year_status",
    "service_notice", "email_status_notice", "access_code", "access_codes", "access_code_statuses",
)

/**
 * The second year must follow the first modulo 100: "2027_28" gives "2027/28", "2099_00" gives
 * "2099/00", and "2027_29" gives null.
 */
fun checkoutYear(cycle: String?): String? = cycle?.let { source ->
    YearRange.matchEntire(source)?.destructured?.let { (start, end) ->
        if ((start.toInt() + 1) % 100 == end.toInt()) "$start/$end" else null
    }
}

/**
 * The 254-character limit is checked after trimming and lowercasing, and the normalised form is
 * what is returned.
 */
fun checkoutEmail(value: String): String? {
    val trimmed = value.trim().lowercase()
    return trimmed.takeIf { it.length <= 254 && EmailPattern.matches(trimmed) }
}

fun checkoutProviderUrl(
    value: String?,
    fixtureOrigin: String?,
    qr: Boolean = false,
): String? {
    if (value.isNullOrBlank() || value.length > 4096) return null
    return try {
        val uri = URI(value)
        val host = uri.host?.lowercase() ?: return null
        if (uri.rawUserInfo != null) return null
        // An authority that names a port passes only with port 443, so "api.xunhupay.com:8443" is
        // rejected. When the URL passes, the caller gets the original string back unchanged.
        val authority = uri.rawAuthority.lowercase()
        if (
            uri.scheme.equals("https", ignoreCase = true) &&
            host in CheckoutProviders &&
            (authority == host || authority == "$host:443")
        ) {
            value
        } else {
            null
        }
    } catch (_: URISyntaxException) {
        null
    }
}

/** A QR code the provider sends inline as a PNG rather than as a link to its picture. */
internal fun isCheckoutQrData(value: String): Boolean = value.startsWith("data:image/png;base64,")

fun JSONObject.checkoutText(key: String): String? = opt(key) as? String

fun JSONObject.checkoutBoolean(key: String): Boolean? = opt(key) as? Boolean

/**
 * Only integer values count, so a JSON 1.5, which org.json holds as a Double, gives null.
 */
fun JSONObject.checkoutNumber(key: String): Long? = opt(key).let { value ->
    when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
}

/**
 * The `return null` inside the inline map exits the whole function, so a single element that is
 * not a string fails the entire list.
 */
fun JSONObject.checkoutStrings(key: String): List<String>? {
    val array = optJSONArray(key) ?: return null
    return (0 until array.length()).map { array.opt(it) as? String ?: return null }
}

/**
 * As with the strings above, one element that is not an object makes the result null instead of a
 * shorter list.
 */
fun JSONArray.checkoutObjects(): List<JSONObject>? =
    (0 until length()).map { optJSONObject(it) ?: return null }

// The plain-call forms that CheckoutOrder, CheckoutSnapshot and the flow use; their own JVM names
// keep them apart from the extensions above.
@JvmName("checkoutTextIn") fun checkoutText(value: JSONObject, key: String) = value.checkoutText(key)
@JvmName("checkoutBooleanIn") fun checkoutBoolean(value: JSONObject, key: String) = value.checkoutBoolean(key)
@JvmName("checkoutNumberIn") fun checkoutNumber(value: JSONObject, key: String) = value.checkoutNumber(key)
@JvmName("checkoutStringsIn") fun checkoutStrings(value: JSONObject, key: String) = value.checkoutStrings(key)
@JvmName("checkoutObjectsIn") fun checkoutObjects(value: JSONArray) = value.checkoutObjects()

/**
 * A missing key passes. A key that is present must hold exactly the expected strings in the same
 * order.
 */
internal fun JSONObject.optionalListEquals(key: String, expected: List<String>): Boolean =
    !has(key) || checkoutStrings(key) == expected

/**
 * Pairs must rise strictly, so any duplicate fails, while an empty or one-item list passes.
 */
internal fun List<String>.isSortedUnique(): Boolean =
    zipWithNext().all { (a, b) -> a < b }
