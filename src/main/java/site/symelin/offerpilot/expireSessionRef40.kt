/*
 * Captures the given NativeAuth and exposes its expireSession as a callback.
 */
package site.symelin.offerpilot

internal fun expireSessionRef40(receiver: NativeAuth): () -> Unit = receiver::expireSession
