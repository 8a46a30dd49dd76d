/*
 * Translates UI text through a map keyed by whitespace-normalized source strings. When no exact
 * key matches, it falls back to entries whose keys hold {n} slots, compiled lazily into regexes
 * and tried longest literal text first. Captured fragments are substituted into the target's {n},
 * {n:label}, {n:list} or {n:results} slots, and the typed slots translate their fragment
 * recursively through translate and translateList. The recursion depth is carried through every
 * call so nested slots stop after three levels. format uses only the exact lookup and then
 * interpolates its positional arguments.
 */
package site.symelin.offerpilot

class AppTextCatalog(
    private val exact: Map<String, String>,
    private val english: Boolean = false,
) {
    fun translate(value: String): String = translate(value, depth = 0)

    fun format(template: String, vararg values: Any?): String {
        // Without an exact entry the template itself is interpolated; argument i fills slot {i},
        // and null arguments become empty strings.
        val localized = exact[template.normalize()] ?: template
        return interpolate(localized, values.mapIndexed { index, value -> index to value?.toString().orEmpty() }.toMap(), 0)
    }

    private fun translate(value: String, depth: Int): String {
        // This also keeps normalized.first() from throwing, since blank input would normalize to
        // an empty string.
        if (exact.isEmpty() || value.isBlank()) return value
        val normalized = value.normalize()
        exact[normalized]?.let { return it }
        // Exact hits are still returned at any depth; only template matching stops once nesting
        // reaches three.
        if (depth >= 3) return value
        // Merge templates starting with the same character and templates starting with a slot, longest literal first.
        return buildList {
            var sameInitialIndex = 0
            var leadingSlotIndex = 0
            // The null key holds templates whose source starts with a slot, e.g. "{0} points",
            // whose first literal part is empty.
            val sameInitial = templates[normalized.first()].orEmpty()
            val leadingSlot = templates[null].orEmpty()
            while (sameInitialIndex < sameInitial.size || leadingSlotIndex < leadingSlot.size) {
                val nextSameInitial = sameInitial.getOrNull(sameInitialIndex)
                val nextLeadingSlot = leadingSlot.getOrNull(leadingSlotIndex)
                // Both lists are already sorted by descending literalLength, so the merge stays
                // descending; on a tie the same-initial template comes first.
                val candidate = if (nextSameInitial != null &&
                    (nextLeadingSlot == null || nextSameInitial.literalLength >= nextLeadingSlot.literalLength)
                ) {
                    sameInitialIndex += 1
                    nextSameInitial
                } else {
                    leadingSlotIndex += 1
                    nextLeadingSlot!!
                }
                add(candidate)
            }
        }.firstNotNullOfOrNull { template ->
            if (!normalized.contains(template.anchor)) return@firstNotNullOfOrNull null
            template.expression.matchEntire(normalized)?.let { match ->
                val values = template.slots.zip(match.groupValues.drop(1)).toMap()
                interpolate(template.replacement, values, depth).trim()
            }
        } ?: value
    }

    private fun interpolate(template: String, values: Map<Int, String>, depth: Int): String =
        TargetSlot.replace(template) { match ->
            val raw = values[match.groupValues[1].toInt()] ?: return@replace match.value
            when (match.groupValues[2]) {
                "list" -> translateList(raw, depth + 1, results = false)
                "label" -> translate(raw, depth + 1)
                "results" -> translateList(raw, depth + 1, results = true)
                else -> raw
            }
        }

    private fun translateList(value: String, depth: Int, results: Boolean): String {
        // Splits on the first separator in ListSeparators order that occurs in the value, or on
        // its third entry if none does; " · " has no English joiner and is kept.
        val separator = ListSeparators.firstOrNull { value.contains(it) } ?: "、"
        val joiner = if (english) EnglishSeparators[separator] ?: separator else separator
        return value.split(separator).joinToString(joiner) { part ->
            if (!results) return@joinToString translate(part, depth)
            // Parts that don't fit ResultLabel stay untranslated; "Maths 5**" splits into "Maths"
            // and "5**", and each half is translated.
            val match = ResultLabel.matchEntire(part) ?: return@joinToString part
            "${translate(match.groupValues[1], depth)} ${translate(match.groupValues[2], depth)}"
        }
    }

    private data class Template(
        val expression: Regex,
        val slots: List<Int>,
        val replacement: String,
        val anchor: String,
        val literalLength: Int,
        val initial: Char?,
    )

    // Entries with {n} slots, longest literal text first, grouped by their first literal character.
    private val templates by lazy {
        /**
         * Entries without slots serve only exact lookups; a blank anchor drops sources such as
         * "{0} {1}", which would otherwise match almost anything.
         */
        exact.mapNotNull { (source, target) ->
            val slots = SourceSlot.findAll(source).toList()
            if (slots.isEmpty()) return@mapNotNull null
            val parts = SourceSlot.split(source)
            val anchor = parts.maxByOrNull(String::length).orEmpty()
            if (anchor.isBlank()) return@mapNotNull null
            // Each lazy group must capture at least one character, because matchEntire has to
            // cover the whole input.
            val pattern = parts.joinToString("(.+?)") { Regex.escape(it) }
            Template(
                expression = pattern.toRegex(),
                slots = slots.map { it.groupValues[1].toInt() },
                replacement = target,
                anchor = anchor,
                literalLength = parts.sumOf { it.length },
                initial = parts.first().firstOrNull(),
            )
        }.sortedByDescending { it.literalLength }.groupBy { it.initial }
    }

    companion object {
        val Empty = AppTextCatalog(emptyMap())
        private val Whitespace = Regex("""[\s\p{Z}]+""")
        private val SourceSlot = Regex("""\{(\d+)\}""")
        private val TargetSlot = Regex("""\{(\d+)(?::(label|list|results))?\}""")
        private val ListSeparators = listOf("；", " · ", "、", "／")
        private val EnglishSeparators = mapOf("；" to ". ", "、" to ", ", "／" to " / ")
        private val ResultLabel = Regex("""(.+) (5\*\*?|[1-5]|達標|未達標|未提供|× \d+(?:\.\d+)?)""")

        /**
         * Trims, then collapses each run of whitespace or Unicode space separators to one space.
         */
        private fun String.normalize(): String = trim().replace(Whitespace, " ")
    }
}
