package site.symelin.offerpilot

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation

/** Bridges one ListenableFuture completion back to its coroutine continuation. */
private class AwaitResumer(
    private val continuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    /**
     * This runs only after completion, so get() returns at once. Its exception resumes the caller
     * as a failure.
     */
    override fun run() { continuation.resumeWith(runCatching { future.get() }) }
}
