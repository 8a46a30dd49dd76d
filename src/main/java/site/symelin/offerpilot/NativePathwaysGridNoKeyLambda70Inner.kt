/*
 * Key function that ignores its argument and always returns null.
 */
package site.symelin.offerpilot

internal object NativePathwaysGridNoKeyLambda70Inner : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
