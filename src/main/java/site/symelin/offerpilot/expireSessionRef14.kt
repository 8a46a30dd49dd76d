/*
 * Binds expireSession of the given NativeAuth into a no-argument callback.
 */
package site.symelin.offerpilot

internal fun expireSessionRef14(receiver: NativeAuth): () -> Unit = receiver::expireSession
