/*
 * Checks the checkout contract helpers against fixed inputs: the cycle, email and payment-URL
 * normalizers, the strict JSON readers, CheckoutProduct.read for a pilot and a batch product, and
 * CheckoutQuote round-trips with createRequest. Each test starts from a valid fixture and shows it
 * is accepted. It then changes one or two fields through with() and expects read() to return null,
 * so each rejection is tied to that change alone. The batch fixture is built from the pilot
 * fixture, so any change to pilot shifts both.
 */
package site.symelin.offerpilot

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutContractTest {
    /**
     * Copies the receiver through its JSON text before applying changes, so the shared pilot and
     * batch fixtures are never altered between cases. In org.json, putting a null value removes
     * the key, which is how these tests express a missing field.
     */
    private fun JSONObject.with(changes: Map<String, Any?>) =
        JSONObject(toString()).apply { changes.forEach { (key, value) -> put(key, value) } }

    /**
     * Keeps dataset_version and release_id equal for one revision. The pilot case that changes
     * only release_id to v2 shows the two must match.
     */
    private fun version(revision: Int) =
        mapOf("dataset_version" to "2027_28-hkust-pilot-v$revision", "release_id" to "2027_28-hkust-pilot-v$revision")

    private val pilot = JSONObject()
        .put("ok", true).put("admission_cycle", "2027_28").put("entry_year", 2027)
        .put("product_name", "OfferPilot 2027\u79d1\u5927\u7248").put("release_status", "formal")
        .put("sales_open", true).put("formal_release_id", "2027_28-hkust-formal-v1")
        .put("entitlement_basis", "admission_cycle").put("same_cycle_updates_included", true)
        .put("currency", "CNY").put("dataset_sha256", "0f".repeat(32)).put("unit_amount_cents", 19_900)
        .put("program_count", 34).put("dataset_scope", "HKUST_JUPAS_PILOT")
        .with(version(1))

    /**
     * Batch keys are the HKUST list with one key appended. The first batch test expects read() to
     * return this exact list, in this order, as programmeKeys.
     */
    private val batchProgrammes = HKUSTProgrammes + "jupas:JS6001"
    private val batch = pilot.with(
        version(3) + mapOf(
            "dataset_scope" to "VERIFIED_JUPAS_2027_BATCH",
            "program_count" to 35,
            "verified_institutions" to JSONArray(listOf("HKU", "HKUST")),
            "verified_programme_keys" to JSONArray(batchProgrammes),
            "algorithm_ids" to JSONArray(listOf("HKUST_CATEGORY_A_2027", "HKU_CATEGORY_A_BEST6_2027")),
        ),
    )

    @Test
    fun cyclesEmailsAndProviderUrlsAreChecked() {
        // The second year must follow the first, wrapping 99 to 00. So 2099_00 becomes 2099/00,
        // while 2027_29 skips a year and is refused.
        assertEquals("2099/00", checkoutYear("2099_00"))
        assertNull(checkoutYear("2027_29"))
        // Emails are trimmed and lower-cased before they are returned.
        assertEquals("a.b@example.com", checkoutEmail("  A.B@Example.COM "))
        // Length edge: a@ plus 249 letters plus .hk is 254 characters and passes. One more letter
        // makes 255 and is refused below, as are a missing dot, a space and a second @.
        assertNotNull(checkoutEmail("a@" + "b".repeat(249) + ".hk"))
        listOf("a@b", "a b@c.d", "a@b@c.d", "a@" + "b".repeat(250) + ".hk")
            .forEach { assertNull(it, checkoutEmail(it)) }
        // An upper-case scheme and host with the explicit default port is accepted and returned
        // exactly as given, not rewritten.
        val payment = "HTTPS://API.XunhuPay.com:443/pay?id=1"
        assertEquals(payment, checkoutProviderUrl(payment, null))
        // Refused: plain http, a non-default port, user info, a look-alike host that only begins
        // with the provider host, a space in the path, and an over-long path.
        listOf(
            "http://api.xunhupay.com/pay",
            "https://api.xunhupay.com:8443/pay",
            "https://u@api.dpweixin.com/pay",
            "https://api.xunhupay.com.evil.example/pay",
            "https://api.xunhupay.com/a b",
            "https://api.dpweixin.com/" + "x".repeat(4096),
        ).forEach { assertNull(it, checkoutProviderUrl(it, null)) }
    }

    @Test
    fun jsonReadersAcceptOnlyExactTypes() {
        val value = JSONObject("""{"n": 3, "big": 3000000000, "d": 3.0, "s": "3", "ok": ["a"], "mixed": ["a", 1]}""")
        // 3000000000 exceeds Int, so the number reader must yield a Long. 3.0 and the string 3 are
        // refused even though both equal 3.
        assertEquals(3_000_000_000L, value.checkoutNumber("big"))
        assertNull(value.checkoutNumber("d"))
        assertNull(value.checkoutNumber("s"))
        // Type checks hold in every direction: a number is not text, one non-string fails the
        // whole string array, and one number fails the whole object array.
        assertNull(value.checkoutText("n"))
        assertEquals(listOf("a"), value.checkoutStrings("ok"))
        assertNull(value.checkoutStrings("mixed"))
        assertNull(JSONArray("[{}, 1]").checkoutObjects())
    }

    @Test
    fun pilotProductNeedsEveryFixedFieldAndTheHkustLists() {
        // The pilot product carries only the HKUST algorithm id.
        assertEquals(listOf("HKUST_CATEGORY_A_2027"), CheckoutProduct.read(pilot)?.algorithms)
        // 999,900 cents is the highest accepted price; 0 and 999,901 are refused below.
        assertNotNull(
            CheckoutProduct.read(
                pilot.with(mapOf("product_display_name" to CheckoutTitle, "unit_amount_cents" to 999_900)),
            ),
        )
        // Each map breaks one rule: a removed ok, a year given as text, a display name other than
        // CheckoutTitle, release_id out of step with dataset_version, revision 0, an upper-case
        // hash, a price limit, a count of 35, a foreign algorithm list, and an unknown scope.
        listOf(
            mapOf("ok" to null),
            mapOf("entry_year" to "2027"),
            mapOf("product_display_name" to "OfferPilot"),
            mapOf("release_id" to "2027_28-hkust-pilot-v2"),
            version(0),
            mapOf("dataset_sha256" to "0F".repeat(32)),
            mapOf("unit_amount_cents" to 0),
            mapOf("unit_amount_cents" to 999_901),
            mapOf("program_count" to 35),
            mapOf("algorithm_ids" to JSONArray(listOf("HKU_CATEGORY_A_BEST6_2027"))),
            mapOf("dataset_scope" to "OTHER"),
        ).forEach { assertNull(it.toString(), CheckoutProduct.read(pilot.with(it))) }
    }

    @Test
    fun batchProductNeedsSortedListsCoveringHkustAndItsCatalogue() {
        assertEquals(batchProgrammes, CheckoutProduct.read(batch)?.programmeKeys)
        val hkbu = mapOf(
            "verified_institutions" to JSONArray(listOf("HKBU", "HKUST")),
            "algorithm_ids" to JSONArray(listOf("HKBU_CATEGORY_A_COURSE_2027", "HKUST_CATEGORY_A_2027")),
        )
        // HKBU joins the catalogue at revision 7.
        assertNotNull(CheckoutProduct.read(batch.with(hkbu + version(7))))
        // Refused: HKBU one revision early, revision 2, the HKUST list alone with count 34, a
        // count off by one, institutions or algorithm ids out of sorted order, a key list missing
        // an HKUST key, and LU in place of HKUST.
        listOf(
            hkbu + version(6),
            version(2),
            mapOf("program_count" to 34, "verified_programme_keys" to JSONArray(HKUSTProgrammes)),
            mapOf("program_count" to 36),
            mapOf("verified_institutions" to JSONArray(listOf("HKUST", "HKU"))),
            mapOf("verified_programme_keys" to JSONArray(HKUSTProgrammes.drop(1) + "jupas:JS6001" + "jupas:JS6002")),
            mapOf("algorithm_ids" to JSONArray(listOf("HKU_CATEGORY_A_BEST6_2027", "HKUST_CATEGORY_A_2027"))),
            mapOf(
                "verified_institutions" to JSONArray(listOf("HKU", "LU")),
                "algorithm_ids" to JSONArray(listOf("HKU_CATEGORY_A_BEST6_2027", "LU_WEIGHTED_BEST5_2027")),
            ),
        ).forEach { assertNull(it.toString(), CheckoutProduct.read(batch.with(it))) }
    }

    @Test
    fun quoteAmountsMustAddUpAndRequestsCarryAFreshKey() {
        // Amounts trace as 19,900 × 2 = 39,800 subtotal, less a 5,000 discount, giving 34,800 due.
        val quote = CheckoutQuote(19_900, 2, 39_800, "SAVE", 5_000, 34_800, "CNY", "2027_28")
        assertEquals(quote, CheckoutQuote.read(quote.json()))
        // A removed discount code reads back as empty text rather than making the quote fail.
        assertEquals("", CheckoutQuote.read(quote.json().with(mapOf("discount_code" to null)))?.discountCode)
        // Quantity 11 fails even though 11 × 19,900 = 218,900 and 218,900 − 5,000 = 213,900 add
        // up, so quantity itself is bounded. A discount equal to the subtotal, a negative
        // discount, a total off by one cent, a numeric code, another currency and another cycle
        // fail as well.
        listOf(
            mapOf("quantity" to 11, "subtotal_cents" to 218_900, "amount_cents" to 213_900),
            mapOf("subtotal_cents" to 39_801, "amount_cents" to 34_801),
            mapOf("discount_amount_cents" to 39_800, "amount_cents" to 0),
            mapOf("discount_amount_cents" to -1, "amount_cents" to 39_801),
            mapOf("amount_cents" to 34_801),
            mapOf("discount_code" to 5),
            mapOf("currency" to "HKD"),
            mapOf("admission_cycle" to "2027_29"),
        ).forEach { assertNull(it.toString(), CheckoutQuote.read(quote.json().with(it))) }
        // Each request must carry a 64-character lower-case hex idempotency key that differs
        // between calls. It must also carry, as expected_quote, the quote it was priced from.
        val first = quote.createRequest("a@b.hk")
        val key = first.getString("idempotency_key")
        assertTrue(Regex("[0-9a-f]{64}").matches(key))
        assertNotEquals(key, quote.createRequest("a@b.hk").getString("idempotency_key"))
        assertEquals(quote, CheckoutQuote.read(first.getJSONObject("expected_quote")))
    }
}
