/*
 * Suspending Boolean callback that returns its argument negated: true gives false, false gives
 * true.
 */
package site.symelin.offerpilot

private class ChangeItemFlagLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(next: Boolean): Boolean {
        return !next
    }
}
