/*
 * Gives a callback which, when invoked, calls expireSession on the receiver.
 */
package site.symelin.offerpilot

internal fun expireSessionRef43(receiver: NativeAuth): () -> Unit = receiver::expireSession
