package site.symelin.offerpilot

import androidx.javascriptengine.JavaScriptIsolate
import org.json.JSONObject

/**
 * The what-if simulation advice from the bundled OfferPilotSimulationEngine, evaluated for `payload`.
 */
internal suspend fun NativeAnalysisEngine.simulationAdvice(payload: JSONObject, isolate: JavaScriptIsolate): JSONObject =
    JSONObject(
        NativeAnalysisEngine.eval(
            isolate,
            "JSON.stringify(OfferPilotSimulationEngine.advise(${NativeAnalysisEngine.parseJson(payload.toString())}))",
        ),
    )
