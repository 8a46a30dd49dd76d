/*
 * Content-type function that ignores its argument and always returns null.
 */
package site.symelin.offerpilot

internal object NativePathwaysGridNoContentTypeLambda70 : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
