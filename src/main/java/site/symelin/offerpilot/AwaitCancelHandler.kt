package site.symelin.offerpilot

import com.google.common.util.concurrent.ListenableFuture

/** Cancels a Java ListenableFuture when its coroutine continuation is cancelled. */
private class AwaitCancelHandler(private val future: ListenableFuture<*>) : (Throwable?) -> Unit {
    /**
     * Passes false, so a task that is already running is not interrupted. The cause is ignored.
     */
    override fun invoke(cause: Throwable?) { future.cancel(false) }
}
