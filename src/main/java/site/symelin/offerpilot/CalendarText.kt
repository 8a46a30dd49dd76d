package site.symelin.offerpilot

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

// The admission calendar runs on Hong Kong time.
internal val hkTimeZone: ZoneId = ZoneId.of("Asia/Hong_Kong")

/** An empty or malformed ISO date gives null, so an item without a date is simply undated. */
internal fun calendarDay(text: String): LocalDate? =
    try {
        LocalDate.parse(text)
    } catch (_: DateTimeParseException) {
        null
    }

/**
 * Chinese dates are written as the starter deadlines are ("2027 年 1 月 13 日"); English as
 * "13 Jan 2027". Lists of the coming days leave the year out.
 */
internal fun calendarDateText(date: LocalDate, language: AppLanguage, withYear: Boolean = true): String =
    if (language == AppLanguage.English) {
        date.format(DateTimeFormatter.ofPattern(if (withYear) "d MMM uuuu" else "d MMM", language.locale))
    } else {
        (if (withYear) "${date.year} 年 " else "") + "${date.monthValue} 月 ${date.dayOfMonth} 日"
    }

/** Hong Kong time is named in the reader's language; any other zone shows its id. */
internal fun calendarZoneText(timezone: String, copy: AppTextCatalog): String =
    if (timezone == hkTimeZone.id) copy.translate("香港時間") else timezone
