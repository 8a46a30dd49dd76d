/*
 * Adapts the catalog's translate method into a plain String-to-String function.
 */
package site.symelin.offerpilot

internal class CalendarEntryCardTranslator(
    private val catalog: AppTextCatalog
) : (String) -> String {
    override fun invoke(text: String): String = catalog.translate(text)
}
