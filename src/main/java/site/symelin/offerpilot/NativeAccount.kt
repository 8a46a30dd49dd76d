/*
 * Holds a token, a reminder owner and a JSON context. cycle and analysisId throw when their key is
 * absent.
 */
package site.symelin.offerpilot

import org.json.JSONObject

class NativeAccount(val token: String, val context: JSONObject, val reminderOwner: String) {
    val cycle: String
        get() = context.getString("admission_cycle")

    val analysisId: String
        get() = context.getString("analysis_release_id")
}
