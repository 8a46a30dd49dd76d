package site.symelin.offerpilot

/**
 * Each call runs expireSession on the NativeAuth captured at creation.
 */
fun expireSessionRef40(receiver: NativeAuth): () -> Unit = receiver::expireSession
