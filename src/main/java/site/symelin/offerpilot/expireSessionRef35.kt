/*
 * Produces a no-argument callback bound to this NativeAuth's expireSession method.
 */
package site.symelin.offerpilot

internal fun expireSessionRef35(receiver: NativeAuth): () -> Unit = receiver::expireSession
