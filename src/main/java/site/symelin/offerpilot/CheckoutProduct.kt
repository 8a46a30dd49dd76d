/*
 * Validates a parsed checkout-product JSON object into a CheckoutProduct and returns null rather
 * than throwing when a field is missing, mistyped or outside accepted values. read pins fixed
 * release fields to exact constants, then reads the version, digest, price and programme count. It
 * then branches on dataset_scope to build the institution, programme and algorithm lists. The
 * pilot scope uses fixed lists, while the batch scope takes them from the JSON and checks them
 * against each other and the algorithm catalogue.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class CheckoutProduct(
    val version: String,
    val datasetSha256: String,
    val unitCents: Int,
    val scope: String,
    val institutions: List<String>,
    val programmeKeys: List<String>,
    val algorithms: List<String>
) {
    companion object {
        fun read(value: JSONObject): CheckoutProduct? {
            // Every fixed field must equal its constant exactly; product_display_name alone may be
            // absent, and it is compared only when the key is present.
            if (value.checkoutBoolean("ok") != true ||
                value.checkoutText("admission_cycle") != "2027_28" ||
                value.checkoutNumber("entry_year") != 2027L ||
                value.checkoutText("product_name") != "OfferPilot 2027\u79d1\u5927\u7248" ||
                (value.has("product_display_name") &&
                    value.checkoutText("product_display_name") !=
                    "OfferPilot \u6e2f\u6821\u667a\u9078\uff5c2027\u5347\u5b78\u898f\u5283") ||
                value.checkoutText("release_status") != "formal" ||
                value.checkoutBoolean("sales_open") != true ||
                value.checkoutText("formal_release_id") != "2027_28-hkust-formal-v1" ||
                value.checkoutText("entitlement_basis") != "admission_cycle" ||
                value.checkoutBoolean("same_cycle_updates_included") != true ||
                value.checkoutText("currency") != "CNY"
            ) return null
            val version = value.checkoutText("dataset_version") ?: return null
            val revisionMatch = Revision.matchEntire(version) ?: return null
            // This captured number gates the batch branch below, where any revision under 3 is
            // rejected.
            val revision = revisionMatch.groupValues[1].toInt()
            // release_id must repeat dataset_version verbatim.
            if (value.checkoutText("release_id") != version) return null
            val digest = value.checkoutText("dataset_sha256")?.takeIf(Digest::matches) ?: return null
            // Prices are in cents from 1 to 999900, so a zero or negative price rejects the
            // product.
            val unit = value.checkoutNumber("unit_amount_cents")?.takeIf { it in 1..999_900 }
                ?.toInt() ?: return null
            val count = value.checkoutNumber("program_count")?.takeIf { it in 34..1000 }
                ?.toInt() ?: return null
            val scope = value.checkoutText("dataset_scope") ?: return null
            val institutions: List<String>
            val programmes: List<String>
            val algorithmIds: List<String>
            when (scope) {
                "HKUST_JUPAS_PILOT" -> {
                    institutions = listOf("HKUST")
                    programmes = HKUSTProgrammes
                    algorithmIds = InitialAlgorithms.getValue("HKUST")
                    // The declared count must equal the size of the fixed programme list, and the
                    // JSON list fields are compared to the fixed lists through optionalListEquals.
                    if (count != HKUSTProgrammes.size ||
                        !value.optionalListEquals("verified_institutions", institutions) ||
                        !value.optionalListEquals("verified_programme_keys", programmes) ||
                        !value.optionalListEquals("algorithm_ids", algorithmIds)
                    ) return null
                }
                "VERIFIED_JUPAS_2027_BATCH" -> {
                    // A batch needs at least 35 programmes, one above the general minimum of 34.
                    if (revision < 3 || count < 35) return null
                    // Revision 7 onwards uses the expanded algorithm catalogue.
                    val catalogue = if (revision >= 7) ExpandedAlgorithms else InitialAlgorithms
                    institutions = value.checkoutStrings("verified_institutions") ?: return null
                    programmes = value.checkoutStrings("verified_programme_keys") ?: return null
                    algorithmIds = value.checkoutStrings("algorithm_ids") ?: return null
                    // Catalogue membership is checked before the flatMap, so getValue only sees
                    // known keys. algorithm_ids must be all listed institutions' catalogue ids
                    // joined and sorted: if A maps to [c] and B to [a, b], only [a, b, c] passes.
                    if (institutions.size < 2 || "HKUST" !in institutions ||
                        !institutions.isSortedUnique() ||
                        institutions.any { it !in catalogue } ||
                        programmes.size != count ||
                        !programmes.isSortedUnique() ||
                        programmes.any { !ProgrammeKey.matches(it) } ||
                        !programmes.containsAll(HKUSTProgrammes) ||
                        algorithmIds != institutions.flatMap(catalogue::getValue).sorted()
                    ) return null
                }
                else -> return null
            }
            return CheckoutProduct(
                version,
                digest,
                unit,
                scope,
                institutions,
                programmes,
                algorithmIds
            )
        }
    }
}
