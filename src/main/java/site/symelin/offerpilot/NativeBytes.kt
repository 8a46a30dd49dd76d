/*
 * Carries the status, raw body, dataset hash, content type and issued token.
 */
package site.symelin.offerpilot

internal class NativeBytes(
    val status: Int,
    val bytes: ByteArray,
    val sha256: String?,
    val contentType: String?,
    internal val token: String?,
)
