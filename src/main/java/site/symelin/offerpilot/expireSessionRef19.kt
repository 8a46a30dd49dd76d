/*
 * Wraps the receiver's expireSession as a () -> Unit callback for later use.
 */
package site.symelin.offerpilot

internal fun expireSessionRef19(receiver: NativeAuth): () -> Unit = receiver::expireSession
