/*
 * Holds an ordered list of course ids. Each edit returns a new instance, or this one when nothing
 * changes. Ids are stored as one comma-joined string.
 */
package site.symelin.offerpilot

// The demo student's chosen courses, in order, top choice first.
internal class DemoChoices private constructor(private val ids: List<String>) {
    val courses: List<DemoCourse>
        get() = ids.map { StarterData.coursesById.getValue(it) }

    fun contains(id: String): Boolean = id in ids

    /**
     * Ids already present are removed, and known ones are appended last. Unknown ids change
     * nothing.
     */
    fun toggle(id: String): DemoChoices = when {
        id in ids -> DemoChoices(ids - id)
        id in StarterData.coursesById -> DemoChoices(ids + id)
        else -> this
    }

    /**
     * At index 0, an offset of -1 gives destination -1, which is out of range, so nothing moves.
     */
    fun move(id: String, offset: Int): DemoChoices =
        if (offset == -1 || offset == 1) moveTo(id, ids.indexOf(id) + offset) else this

    fun moveTo(id: String, destination: Int): DemoChoices {
        val from = ids.indexOf(id)
        if (from == -1 || destination !in ids.indices || destination == from) return this
        // Moving "a" to index 2 in [a, b, c] gives [b, c, a].
        return DemoChoices(ids.toMutableList().apply { add(destination, removeAt(from)) })
    }

    fun toStorage(): String? = ids.takeIf { it.isNotEmpty() }?.joinToString(",")

    companion object {
        val Empty = DemoChoices(emptyList())

        // Unknown ids and repeats are dropped, keeping the first occurrence.
        fun fromStorage(value: String?): DemoChoices =
            DemoChoices(
                (value ?: "")
                    .split(',')
                    .filter { it in StarterData.coursesById }
                    .distinct(),
            )
    }
}
