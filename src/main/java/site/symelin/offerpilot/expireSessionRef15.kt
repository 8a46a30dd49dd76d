/*
 * Returns a callback that runs expireSession on the supplied NativeAuth receiver.
 */
package site.symelin.offerpilot

internal fun expireSessionRef15(receiver: NativeAuth): () -> Unit = receiver::expireSession
