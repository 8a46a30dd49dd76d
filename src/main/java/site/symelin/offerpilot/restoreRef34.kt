/*
 * Binds restore of the supplied NativeAuth into a no-argument callback.
 */
package site.symelin.offerpilot

internal fun restoreRef34(receiver: NativeAuth): () -> Unit = receiver::restore
