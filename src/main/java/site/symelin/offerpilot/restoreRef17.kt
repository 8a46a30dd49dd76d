/*
 * Returns a callback invoking restore on the given NativeAuth receiver.
 */
package site.symelin.offerpilot

internal fun restoreRef17(receiver: NativeAuth): () -> Unit = receiver::restore
