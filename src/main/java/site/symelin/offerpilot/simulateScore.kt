package site.symelin.offerpilot

import org.json.JSONObject

/**
 * A null scoreSnapshot is allowed and goes to simulation unchanged.
 */
internal suspend fun simulateScore(engine: NativeAnalysisEngine, account: NativeAccount, scoreSnapshot: JSONObject?, input: JSONObject): JSONObject =
    engine.simulation(account, scoreSnapshot ?: JSONObject(), input)
