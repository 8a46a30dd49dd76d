/*
 * Holds a date entry as unparsed, nullable strings, plus a required approximateEnd flag.
 */
package site.symelin.offerpilot

data class NativeReminderOfficialDate(
    val title: String?,
    val status: String?,
    val type: String?,
    val precision: String?,
    val startDate: String?,
    val startTime: String?,
    val endDate: String?,
    val endTime: String?,
    val timezone: String?,
    val approximateEnd: Boolean,
)
