package site.symelin.offerpilot

import org.json.JSONObject

// A course row's name and institution in the app's language: English rows carry their own
// English names; the Chinese texts go through the catalog (Traditional Chinese is the source).

internal fun courseDisplayName(row: JSONObject, language: AppLanguage, copy: AppTextCatalog, fallback: String): String =
    if (language == AppLanguage.English) nativeText(row, "name_en").ifEmpty { copy.translate(fallback) }
    else copy.translate(nativeText(row, "display_name").ifEmpty { fallback })

internal fun courseInstitutionName(row: JSONObject, language: AppLanguage, copy: AppTextCatalog, fallback: String): String =
    if (language == AppLanguage.English) nativeText(row, "institution_en").ifEmpty { copy.translate(fallback) }
    else copy.translate(fallback)
