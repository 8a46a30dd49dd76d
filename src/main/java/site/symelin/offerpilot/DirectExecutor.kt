package site.symelin.offerpilot

import java.util.concurrent.Executor

/** Runs listener callbacks directly on the thread that completes the future. */
private object DirectExecutor : Executor {
    /**
     * Callbacks run inline on the completing thread, so listeners must not block.
     */
    override fun execute(runnable: Runnable) { runnable.run() }
}
