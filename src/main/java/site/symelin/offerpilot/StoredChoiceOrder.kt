/*
 * Turns a stored JSON object into an ordered list of course-key slots, a revision number and a set
 * of eligible keys. Any malformed part makes parse return null instead of partial data.
 */
package site.symelin.offerpilot

import org.json.JSONObject

private data class StoredChoiceOrder(
    val keys: List<String?>,
    val revision: Long,
    val eligible: Set<String>
) {
    companion object {
        fun parse(value: JSONObject): StoredChoiceOrder? {
            val rawSlots = value.optJSONArray("course_keys") ?: return null
            val rawEligible = value.optJSONArray("eligible_course_keys") ?: return null
            // A missing revision defaults to -1 and is then rejected, so a non-negative revision
            // is required.
            val revision = value.optLong("revision", -1L)
            // The 20-slot limit counts the raw array, before trailing empty slots are dropped.
            if (rawSlots.length() > 20 || revision < 0L) return null
            for (index in 0 until rawSlots.length()) {
                // Each slot must be JSON null or a string; a number or object rejects the whole
                // order.
                if (!rawSlots.isNull(index) && rawSlots.opt(index) !is String) return null
            }
            // Empty slots keep their position; only trailing empty slots are dropped.
            val slots = (0 until rawSlots.length()).map { index ->
                rawSlots.opt(index) as? String
            }.dropLastWhile { it == null }
            // Only non-null keys are checked, so ["a", null, "a"] gives 1 distinct against 2
            // present and is rejected, while repeated nulls are allowed.
            if (slots.filterNotNull().distinct().size != slots.count { it != null }) return null
            return StoredChoiceOrder(
                keys = slots,
                revision = revision,
                eligible = rawEligible.workspaceStrings().toSet()
            )
        }
    }
}
