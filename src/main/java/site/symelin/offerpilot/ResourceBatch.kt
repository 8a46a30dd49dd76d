/*
 * Resolves a batch of script paths to their sources, taking cached entries from the engine and
 * downloading the others in parallel coroutines.
 */
package site.symelin.offerpilot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** One resource batch. Cached scripts are reused; the rest are downloaded concurrently. */
internal class ResourceBatch(
    private val batch: List<String>,
    private val engine: NativeAnalysisEngine,
    private val account: NativeAccount,
    private val release: NativeAnalysisEngine.Release
) {
    /**
     * Results keep the batch order, and if any download throws, awaitAll rethrows that failure.
     */
    suspend fun CoroutineScope.load() =
        batch.map { path ->
            async {
                path to (engine.scripts[path]
                    ?: engine.downloadScript(account, release, path))
            }
        }.awaitAll()
}
