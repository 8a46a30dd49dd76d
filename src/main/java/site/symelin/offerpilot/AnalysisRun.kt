/*
 * Prepares one JavaScript isolate for an analysis and then passes it to the caller's operation.
 * The setup evaluates the sandbox script, the page globals, each resource in list order and the
 * adapter. It then binds the account context, the current data and the optional bundle before the
 * operation runs.
 */
package site.symelin.offerpilot

import androidx.javascriptengine.JavaScriptIsolate
import org.json.JSONObject

/** Sets up a JS isolate for one calculation, followed by the operation on that same isolate. */
internal class AnalysisRun(
    private val engine: NativeAnalysisEngine,
    private val account: NativeAccount,
    private val release: NativeAnalysisEngine.Release,
    private val resources: List<Pair<String, ByteArray>>,
    private val bundle: ByteArray?,
    private val current: JSONObject,
    private val operation: suspend (JavaScriptIsolate, NativeAnalysisEngine.Release) -> Any?
) {
    /**
     * Every step shares the single isolate from engine.withIsolate, so globals from earlier
     * scripts remain visible to later ones.
     */
    suspend fun run() = engine.withIsolate { isolate ->
        NativeAnalysisEngine.eval(isolate, engine.asset("native-analysis/sandbox.js"))
        // Sets the location and release globals before any resource script is evaluated.
        NativeAnalysisEngine.eval(isolate, "window.location = {search: '?admission_cycle=${account.cycle}'}; " +
            "window.HK3_ANALYSIS_RELEASE = ${NativeAnalysisEngine.parseJson(release.json.toString())}; ''")
        resources.forEach { (path, source) ->
            // This script expects document and addEventListener while loading;
            // stub them for its evaluation and remove them afterwards.
            if (path == NativeAnalysisEngine.PathwayRenderer) NativeAnalysisEngine.eval(isolate, "window.document = {}; " +
                "window.addEventListener = () => {}; ''")
            // Strict decoding throws on malformed UTF-8 instead of substituting characters, so a
            // corrupt source fails the run.
            NativeAnalysisEngine.eval(isolate, source.decodeToString(throwOnInvalidSequence = true))
            if (path == NativeAnalysisEngine.PathwayRenderer) NativeAnalysisEngine.eval(isolate, "delete window.document; " +
                "delete window.addEventListener; ''")
        }
        NativeAnalysisEngine.eval(isolate, engine.asset("native-analysis/adapter.js"))
        // Arguments for nativeBindAnalysis are the context, current and bundle, in that order,
        // with a literal null third when no bundle exists.
        val envelope = listOf(
            NativeAnalysisEngine.parseJson(account.context.toString()),
            NativeAnalysisEngine.parseJson(current.toString()),
            bundle?.let { NativeAnalysisEngine.parseJson(it.decodeToString(throwOnInvalidSequence = true)) } ?: "null"
        ).joinToString(",")
        NativeAnalysisEngine.eval(isolate, "nativeBindAnalysis($envelope); ''")
        operation(isolate, release)
    }
}
