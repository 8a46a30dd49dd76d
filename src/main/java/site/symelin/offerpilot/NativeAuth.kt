/*
 * Keeps the app's login state as Compose-observable properties and changes it from coroutines
 * launched on the supplied scope. At startup restore() reads a stored code and session from the
 * secret file and checks the session against the planning-context endpoint. A manual login fetches
 * a captcha, posts the code and answer to verify-code, and checks the returned token the same way;
 * the token is stored only if that check authorizes it. Forgetting clears the file, runs
 * onForgetLogin and then sends a best-effort logout. One accountJob is shared by restore, submit,
 * expiry and forgetting, while captcha loads run on their own job.
 */
package site.symelin.offerpilot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeAuth(
    context: Context,
    private val api: NativeApi,
    private val scope: CoroutineScope,
    private val onForgetLogin: suspend () -> Unit,
) {
    /**
     * Set to non-null only at the end of validateAccount, after the server authorizes the session.
     */
    var account by mutableStateOf<NativeAccount?>(null)
        private set
    /**
     * credentials is the login already handed to remember(), while pendingLogin holds a token from
     * verify-code that is still waiting for its first successful validation.
     */
    private var credentials: SavedLogin? = null
    private var pendingLogin: SavedLogin? = null
    /**
     * Starts as true so canSubmit stays false and no captcha is loaded until the first restore()
     * finishes.
     */
    var restoring by mutableStateOf(true)
        private set
    var hasSavedCode by mutableStateOf(false)
        private set
    /**
     * This and the other error and notice fields hold string resource ids, and null means there is
     * nothing to show.
     */
    var restoreError by mutableStateOf<Int?>(null)
        private set
    var loginError by mutableStateOf<Int?>(null)
        private set
    var storageNotice by mutableStateOf<Int?>(null)
        private set
    var captchaError by mutableStateOf<Int?>(null)
        private set
    var loadingCaptcha by mutableStateOf(false)
        private set
    var submitting by mutableStateOf(false)
        private set
    var codeInput by mutableStateOf("")
        private set
    private var challenge by mutableStateOf<LoginChallenge?>(null)
    var captchaInput by mutableStateOf("")
        private set
    private val vault = NativeSecretFile(context.applicationContext, "auth", api.origin)
    /**
     * restore, submit and expireSession each return early while this job is active, so they never
     * overlap; forgetSavedLogin cancels it instead of waiting.
     */
    private var accountJob: Job? = null
    private var captchaJob: Job? = null

    val captchaImage: Bitmap?
        get() = challenge?.image
    private class SavedLogin(val code: String, val token: String?)
    private class LoginChallenge(val token: String, val image: Bitmap)
    /**
     * Requires a loaded challenge and non-blank inputs, and no restore, submit or captcha load in
     * progress.
     */
    val canSubmit: Boolean
        get() = !restoring && !submitting && !loadingCaptcha && challenge != null && codeInput.isNotBlank() && captchaInput.isNotBlank()

    fun restore() {
        // A restore or login already running is left alone rather than restarted.
        if (accountJob?.isActive == true) return
        cancelCaptcha()
        restoring = true
        restoreError = null
        accountJob = scope.launch {
            try {
                // A pending login is validated before anything stored is read.
                val pending = pendingLogin
                // Credentials already in memory are reused. The file is read only when nothing is
                // in memory and no login is pending, so a pending login is retried instead of the
                // stored one.
                val saved = credentials ?: if (pending == null) readSavedLogin() else null
                when {
                    pending != null -> validateAccount(pending, candidate = true)
                    saved != null -> {
                        credentials = saved
                        codeInput = saved.code
                        hasSavedCode = true
                        // A stored code without a session only fills the input and makes no
                        // network call.
                        saved.token?.let { validateAccount(saved, candidate = false) }
                    }
                }
            } catch (_: IOException) {
                restoreError = R.string.native_auth_storage_read
                hasSavedCode = true
            } finally {
                restoring = false
            }
        }
    }
    /**
     * Edits are ignored while a submit runs and when they are longer than MaxCodeLength.
     */
    fun setCode(value: String) { if (!submitting && value.length <= MaxCodeLength) codeInput = value }
    fun prepareCode(code: String) {
        val normalized = code.trim()
        // Blank or oversized codes are ignored silently, and no existing state is changed.
        if (normalized.isEmpty() || normalized.length > MaxCodeLength) return
        cancelLoginAttempt()
        loginError = null
        codeInput = normalized
    }
    fun cancelLoginAttempt() {
        // The account job is interrupted only for a login in flight or awaiting validation, so a
        // restore of stored credentials keeps running.
        if (submitting || pendingLogin != null) {
            accountJob?.cancel()
            pendingLogin = null
            restoreError = null
            restoring = false
            submitting = false
        }
        cancelCaptcha()
        // Puts back the stored code, or an empty string when nothing is stored.
        codeInput = credentials?.code.orEmpty()
    }

    fun setCaptcha(value: String) {
        if (!submitting && value.length <= MaxCaptchaAnswerLength) captchaInput = value
    }

    fun ensureCaptcha() {
        // Once captchaError is set, automatic loading stops until refreshCaptcha() is called
        // directly or cancelCaptcha clears the error.
        if (challenge == null && captchaError == null) refreshCaptcha()
    }

    fun refreshCaptcha() {
        // No captcha is fetched during a restore or a submit, or after a restore error, and a load
        // already in progress is not duplicated.
        if (restoring || submitting || restoreError != null) return
        if (captchaJob?.isActive == true) return
        challenge = null
        captchaInput = ""; captchaError = null; loadingCaptcha = true
        captchaJob = scope.launch {
            try {
                val response = api.get("/api/login-captcha", mapOf("inline" to "1"))
                // Success needs both a 2xx status and ok == true in the body. A 429 is reported as
                // rate limiting, and any other failure as a captcha failure.
                if (response.status !in 200..299 || response.body.opt("ok") != true) {
                    captchaError = if (response.status == 429) R.string.native_auth_rate_limited else R.string.native_auth_captcha_failed
                    return@launch
                }
                val token = response.body.opt("captcha_token") as? String
                val image = response.body.opt("captcha_image_data") as? String
                val bitmap = withContext(Dispatchers.Default) { decodeCaptcha(image) }
                // The token must be 1 to 256 characters long and the image must decode; otherwise
                // no challenge is set.
                if (token.isNullOrEmpty() || token.length > 256 || bitmap == null) captchaError = R.string.native_auth_captcha_failed
                else challenge = LoginChallenge(token, bitmap)
            } catch (_: IOException) {
                captchaError = R.string.native_auth_captcha_failed
            } finally {
                loadingCaptcha = false
            }
        }
    }

    fun submit() {
        // Capturing the challenge first lets the coroutine keep using its token after the finally
        // block clears the field.
        val issued = challenge ?: return
        if (!canSubmit) return
        if (accountJob?.isActive == true) return
        val code = codeInput.trim()
        val answer = captchaInput.trim()
        submitting = true; loginError = null
        accountJob = scope.launch {
            try {
                val response = api.post("/api/verify-code", JSONObject()
                    .put("code", code)
                    .put("captcha_token", issued.token)
                    .put("captcha_answer", answer))
                // A token that fails the NativeCookieToken check is treated as missing, so the
                // attempt fails even when ok is true.
                val token = response.token?.takeIf { NativeCookieToken.matches(it) }
                when {
                    response.status in 200..299 && response.body.opt("ok") == true && token != null -> {
                        val login = SavedLogin(code, token)
                        pendingLogin = login
                        // The login is stored only through validateAccount, and only if that check
                        // returns Authorized.
                        validateAccount(login, candidate = true)
                    }
                    else -> loginError = loginMessage(response)
                }
            } catch (_: IOException) {
                loginError = R.string.native_auth_connection
            } finally {
                // The captcha is discarded after every attempt, whether it succeeded or failed.
                challenge = null; captchaInput = ""; submitting = false
            }
            // A new captcha is fetched only after a failed login. If validation set restoreError,
            // refreshCaptcha would return early anyway.
            if (restoreError == null && loginError != null) refreshCaptcha()
        }
    }

    /**
     * This does nothing without an account or while another account job runs. Otherwise it keeps
     * the code, and remember() rewrites storage without the session.
     */
    fun expireSession() {
        if (account == null) return
        if (accountJob?.isActive == true) return
        account = null
        restoreError = null
        loginError = R.string.native_auth_expired
        challenge = null
        captchaInput = ""
        credentials?.let { saved ->
            codeInput = saved.code
            accountJob = scope.launch { remember(SavedLogin(saved.code, null)) }
        }
    }

    fun signOut() {
        forgetSavedLogin()
    }

    fun forgetSavedLogin() {
        accountJob?.cancel()
        cancelCaptcha()
        // The token is captured before the fields are cleared so the logout request can still send
        // it.
        val token = account?.token ?: credentials?.token ?: pendingLogin?.token
        account = null
        credentials = null
        pendingLogin = null
        hasSavedCode = false
        codeInput = ""
        loginError = null
        storageNotice = null
        restoreError = null
        submitting = false
        // Keeping restoring true while the file is cleared blocks captcha loads and submits.
        restoring = true
        accountJob = scope.launch {
            try {
                // NonCancellable lets the clear and onForgetLogin finish even if a later call
                // cancels accountJob.
                withContext(NonCancellable) {
                    try {
                        withContext(Dispatchers.IO) { vault.clear() }
                    } finally {
                        // Runs even when clearing the file throws.
                        onForgetLogin()
                    }
                }
            } catch (_: IOException) {
                // The in-memory session is already cleared; report that the
                // stored login could not be removed.
                hasSavedCode = true
                restoreError = R.string.native_auth_storage_clear
            } finally {
                restoring = false
            }
            if (token != null) {
                // Launched on the outer scope rather than as a child of accountJob, so cancelling
                // accountJob does not stop the logout.
                scope.launch {
                    try {
                        api.get("/api/logout", token = token)
                    } catch (_: IOException) {
                        // Logout is best effort; the local session is already cleared.
                    }
                }
            }
        }
    }

    /**
     * candidate is true for a token from verify-code that is not stored yet, and false for one
     * read from storage.
     */
    private suspend fun validateAccount(saved: SavedLogin, candidate: Boolean) {
        val token = saved.token ?: return
        val response = try {
            api.get("/api/planning-context", mapOf("analysis_bootstrap" to "1"), token)
        } catch (_: IOException) {
            // pendingLogin and account are left as they are, so a later restore() retries the same
            // login.
            restoreError = R.string.native_auth_connection
            return
        }
        val data = response.body
        val authorization = checkNativeSession(
            response.status,
            accepted = data.opt("ok") as? Boolean,
            authenticated = data.opt("authenticated") as? Boolean,
            entitled = data.opt("entitled") as? Boolean,
            cycle = data.optString("admission_cycle"),
            analysisId = data.optString("analysis_release_id"),
            error = data.optString("error_code"),
        )
        when (authorization) {
            NativeSessionCheck.Authorized -> {
                // A stored login is not written again. Only a new candidate is persisted, and that
                // happens before account is set.
                if (candidate) remember(saved)
            }
            NativeSessionCheck.Expired, NativeSessionCheck.NotEntitled -> {
                loginError = if (authorization == NativeSessionCheck.NotEntitled) {
                    R.string.native_auth_entitlement
                } else {
                    R.string.native_auth_expired
                }
                // A stored session that the server rejects is dropped from storage, but the code
                // is kept for the next login.
                if (!candidate) {
                    account = null
                    remember(SavedLogin(saved.code, null))
                }
                pendingLogin = null
                return
            }
            NativeSessionCheck.Retry -> {
                // pendingLogin is kept, so a later restore() can validate it again.
                restoreError = if (response.status == 429) R.string.native_auth_rate_limited
                else R.string.native_auth_connection
                return
            }
        }
        pendingLogin = null
        account = NativeAccount(token, data, reminderOwner(saved.code))
    }

    private companion object {
        const val CaptchaPrefix = "data:image/png;base64,"
        const val MaxCodeLength = 128
        const val MaxCaptchaAnswerLength = 64

        /**
         * Example: " ab 12 " becomes "AB12" and then a 64-character lowercase hex SHA-256 digest,
         * so differences in case and spacing map to the same owner.
         */
        fun reminderOwner(code: String): String {
            val normalized = code.uppercase(Locale.ROOT).filterNot(Char::isWhitespace)
            return MessageDigest.getInstance("SHA-256")
                .digest(normalized.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        fun decodeCaptcha(source: String?): Bitmap? {
            // Rejects null input, strings longer than 262,144 characters and anything without the
            // PNG data-URL prefix before decoding.
            if (source == null || source.length > 256 * 1024 || !source.startsWith(CaptchaPrefix)) return null
            val bytes = try {
                Base64.decode(source.removePrefix(CaptchaPrefix), Base64.NO_WRAP)
            } catch (_: IllegalArgumentException) {
                return null
            }
            // The bounds-only pass reads just the header. Full decoding happens only for a PNG
            // whose width is 1 to 1024 and whose height is 1 to 512.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (options.outMimeType != "image/png" ||
                options.outWidth !in 1..1024 || options.outHeight !in 1..512
            ) return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    private suspend fun readSavedLogin(): SavedLogin? = withContext(Dispatchers.IO) {
        vault.read()?.let { saved ->
            val code = saved.opt("code") as? String
            val token = saved.opt("session") as? String
            // A null session is allowed, but a blank or oversized code or a malformed session
            // throws, which restore() reports as a storage read error.
            if (code.isNullOrBlank() || code.length > MaxCodeLength || token != null && !NativeCookieToken.matches(token)) {
                throw IOException("Invalid stored login")
            }
            SavedLogin(code, token)
        }
    }
    /**
     * The in-memory state is updated before the write, so canceling or failing the write still
     * leaves the login active.
     */
    private suspend fun remember(saved: SavedLogin) {
        credentials = saved
        hasSavedCode = true
        codeInput = saved.code
        try {
            // With org.json, putting a null session removes the key, so a later read returns a
            // null token.
            val data = JSONObject().put("code", saved.code).put("session", saved.token)
            withContext(Dispatchers.IO) { vault.write(data) }
            storageNotice = null
        } catch (_: IOException) {
            // The login remains valid for this process, but the user must be
            // able to see that it was not stored.
            storageNotice = R.string.native_auth_storage_write
        }
    }

    /**
     * Clearing captchaError here lets ensureCaptcha fetch again afterwards.
     */
    private fun cancelCaptcha() {
        captchaJob?.cancel()
        captchaJob = null
        challenge = null
        captchaInput = ""
        captchaError = null
        loadingCaptcha = false
    }

    /**
     * Known error codes take priority. Unknown codes fall back on the status, so a 429 still
     * reports rate limiting.
     */
    private fun loginMessage(response: NativeResponse): Int {
        return when (response.body.optString("error_code")) {
            "rate_limited" -> R.string.native_auth_rate_limited
            "annual_entitlement_unavailable", "access_code_expired" -> R.string.native_auth_entitlement
            "captcha_invalid" -> R.string.native_auth_captcha_invalid
            "login_code_unavailable", "login_code_required" -> R.string.native_auth_code_invalid
            else -> if (response.status == 429) R.string.native_auth_rate_limited else R.string.native_auth_login_failed
        }
    }
}
