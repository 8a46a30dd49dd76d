package site.symelin.offerpilot

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a call under /api/workspace/courses came to: the saved courses as the server now holds them,
 * or a message (a Traditional Chinese source text) when it refused or could not be reached. An
 * expired session carries neither; the caller ends the session.
 */
internal class SavedCoursesResult(
    val saved: SavedCourses?,
    val expired: Boolean = false,
    val message: String = "",
)

internal suspend fun loadSavedCourses(api: NativeApi, account: NativeAccount, token: String = account.token) =
    savedCoursesCall { api.get("/api/workspace/courses", mapOf("admission_cycle" to account.cycle), token) }

/**
 * Adds a course to the favourites (or, with favorite = false, removes it with its note and its
 * place in the comparison). The results and pathway pages save a course through this call too.
 */
internal suspend fun saveFavoriteCourse(
    api: NativeApi,
    account: NativeAccount,
    courseKey: String,
    favorite: Boolean = true,
    token: String = account.token,
) = postSavedCourses(api, account, token, "favorite", JSONObject().put("course_key", courseKey).put("saved", favorite))

internal suspend fun saveCourseNote(api: NativeApi, account: NativeAccount, token: String, courseKey: String, note: String) =
    postSavedCourses(api, account, token, "note", JSONObject().put("course_key", courseKey).put("note", note))

/** Sends the whole comparison list; the server keeps at most four. */
internal suspend fun saveComparison(api: NativeApi, account: NativeAccount, token: String, keys: List<String>) =
    postSavedCourses(api, account, token, "comparison", JSONObject().put("comparison_keys", JSONArray(keys.distinct())))

/**
 * Adds one course to the comparison as the server holds it now, so a page that shows no comparison
 * list (results, pathways) adds to the latest one rather than to a list it read earlier.
 */
internal suspend fun compareSavedCourse(api: NativeApi, account: NativeAccount, courseKey: String): SavedCoursesResult {
    val current = loadSavedCourses(api, account)
    val saved = current.saved ?: return current
    if (courseKey in saved.comparison) return current
    return saveComparison(api, account, account.token, saved.comparison + courseKey)
}

private suspend fun postSavedCourses(
    api: NativeApi,
    account: NativeAccount,
    token: String,
    action: String,
    fields: JSONObject,
) = savedCoursesCall {
    api.post("/api/workspace/courses/$action", fields.put("admission_cycle", account.cycle), token = token)
}

private suspend fun savedCoursesCall(request: suspend () -> NativeResponse): SavedCoursesResult {
    val response = try {
        request()
    } catch (_: IOException) {
        return SavedCoursesResult(null, message = "暫時未能連接服務，請稍後重試。")
    }
    if (response.status == 401) return SavedCoursesResult(null, expired = true)
    val parsed = if (response.ok) SavedCourses.parse(response.body) else null
    if (parsed != null) return SavedCoursesResult(parsed)
    val message = when (nativeText(response.body, "error_code")) {
        "comparison_limit" -> "比較清單最多只可加入四個課程。"
        "course_unavailable" -> "目前未能提供這個課程的分析，所以不能加入比較。"
        "note_too_long" -> "備註太長，請縮短後再儲存。"
        else -> "暫未能更新收藏課程，請稍後重試。"
    }
    return SavedCoursesResult(null, message = message)
}
