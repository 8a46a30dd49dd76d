/*
 * Represents one course in the workspace and derives its retired state, label and search text from
 * an optional JSON row. When the row is absent, it falls back to its own fields. localized returns
 * a copy with translated title and institution, leaving sourceTitle as it was.
 */
package site.symelin.offerpilot

import org.json.JSONObject

internal data class WorkspaceCourse(
    val key: String,
    val school: String,
    val code: String,
    val title: String,
    val row: JSONObject? = null,
    val displayInstitution: String? = null,
    val sourceTitle: String = title
) {
    val isPathway: Boolean = key.startsWith("pathway:")

    /**
     * Without a row this is always false; a lifecycle object lacking "open" counts as open.
     */
    val retired: Boolean = run {
        val lifecycle = row?.optJSONObject("lifecycle")
        val catalogueStatus = row?.workspaceText("catalogue_status")
        val offeringStatus = row?.workspaceText("offering_status")
        (row != null && lifecycle != null && !lifecycle.optBoolean("open", true)) ||
            (row?.optBoolean("retired") == true) ||
            offeringStatus == "not_offered" ||
            catalogueStatus in setOf("retired", "closed", "discontinued")
    }

    /**
     * Uses the row's universityName first, then the schoolLabels entry for school, then the raw
     * school value.
     */
    private val institution: String
        get() = row?.workspaceText("universityName").orEmpty().ifEmpty { schoolLabels[school] ?: school }

    /**
     * Blank parts are dropped, so code "A1" with institution "Uni" gives "A1 · Uni", and an empty
     * code gives just "Uni" with no stray separator.
     */
    val label: String
        get() = listOf(code, displayInstitution ?: institution)
            .filter { it.isNotBlank() }
            .joinToString(" · ")

    /**
     * Null entries are skipped, so a course without a row still matches on key, label, titles and
     * institution.
     */
    val searchText: String
        get() = listOf(
            key,
            label,
            title,
            sourceTitle,
            institution,
            row?.workspaceText("englishName", "program_name_en", "program", "programme_name", "name")
        )
            .filterNotNull()
            .joinToString(" ")

    /**
     * Row-based names take priority, and plain translation of the current value is only the
     * fallback. Search can still match the untranslated name because the copy keeps sourceTitle
     * unchanged.
     */
    fun localized(language: AppLanguage, copy: AppTextCatalog): WorkspaceCourse {
        return this.copy(
            title = row?.courseDisplayName(language, copy, title) ?: copy.translate(title),
            displayInstitution = row?.courseInstitutionName(language, copy, institution)
                ?: copy.translate(institution)
        )
    }
}
