package site.symelin.offerpilot

import org.json.JSONObject

/**
 * A null scoreSnapshot is allowed and goes to simulation as an empty object.
 */
internal suspend fun simulateScore(engine: NativeAnalysisEngine, account: NativeAccount, scoreSnapshot: JSONObject?, input: JSONObject): JSONObject =
    engine.simulation(account, scoreSnapshot ?: JSONObject(), input)
