package site.symelin.offerpilot

import androidx.javascriptengine.JavaScriptIsolate
import org.json.JSONObject

/**
 * Calculate-screen analysis: evaluates `nativeAnalysisResults()` in the isolate and parses the JSON it returns.
 */
internal suspend fun NativeAnalysisEngine.calculateAnalysis(isolate: JavaScriptIsolate): JSONObject =
    JSONObject(NativeAnalysisEngine.eval(isolate, "JSON.stringify(nativeAnalysisResults())"))
