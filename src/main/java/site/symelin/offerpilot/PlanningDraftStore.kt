package site.symelin.offerpilot

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Persists the planning draft keyed by origin, scope and phase. */
internal class PlanningDraftStore(context: Context, origin: String, scope: String, phase: String) {
    private val file = NativeSecretFile(context, "planning-$phase", "$origin:$scope")

    suspend fun load(): PlanningDraft? = withContext(disk) {
        // A missing file, unreadable data or a failed restore all yield null.
        runCatching { file.read()?.let { PlanningDraft.restore(it) } }.getOrNull()
    }

    fun save(draft: PlanningDraft) {
        // Write errors are dropped, and the single-slot dispatcher keeps this from overlapping a
        // load or clear.
        worker.launch { runCatching { file.write(draft.persistable()) } }
    }

    fun clear() {
        worker.launch { runCatching { file.clear() } }
    }

    companion object {
        // Single-threaded disk access so reads and writes never overlap.
        private val disk = Dispatchers.IO.limitedParallelism(1)
        private val worker = CoroutineScope(disk)
    }
}
