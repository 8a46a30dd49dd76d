/*
 * Checks an update feed, downloads a newer APK into the cache directory and installs it through a
 * PackageInstaller session, exposing progress as Compose state. checkFeed runs source.latest on
 * viewModelScope and passes the result to applyRelease, which either clears the update, starts
 * download, or moves the current state between Ready, Permission and Failed. install writes the
 * stored APK into a new session and commits it with a broadcast PendingIntent; the receiver maps
 * the returned status to Confirmation, Failed or a cleared state. The fields apk, sessionId,
 * confirmation and stateJob are shared by these paths, and clearRelease and stopSession reset
 * them. Every feed check waits for the startup cleanup job first, and skipped versions are stored
 * in SharedPreferences for one day.
 */
package site.symelin.offerpilot

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DeferredVersion = "deferred_version"

private const val DeferredUntil = "deferred_until"

/**
 * 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day.
 */
private const val DeferralMillis = 24 * 60 * 60 * 1_000L

private const val ApkCachePrefix = "offerpilot-update-"

internal class NativeUpdateController(private val app: Application) : AndroidViewModel(app) {
    private val source = NativeUpdateDownload(app)
    private val installer = app.packageManager.packageInstaller
    private val preferences = app.getSharedPreferences("offerpilot_updates", Context.MODE_PRIVATE)
    /**
     * A random UUID makes the action unique to this instance, so the receiver ignores broadcasts
     * built for another controller instance.
     */
    private val resultAction = "${app.packageName}.INSTALL_RESULT.${UUID.randomUUID()}"
    /**
     * The running feed check; checkFeed starts no second one while this is active, unless restart
     * is set.
     */
    private var feedJob: Job? = null
    /**
     * The running download or install job, which clearRelease cancels.
     */
    private var stateJob: Job? = null
    /**
     * Set only after a download completes, so a non-null value points to a fully written APK.
     */
    private var apk: File? = null
    /**
     * The session now being installed; the receiver ignores every broadcast while this is null.
     */
    private var sessionId: Int? = null
    /**
     * The user-action intent from STATUS_PENDING_USER_ACTION, which openConfirmation launches
     * once.
     */
    private var confirmation: Intent? = null
    /**
     * The release, with forceUpdate false, whose APK was rejected as invalid; applyRelease uses it
     * so a forced release is not downloaded again.
     */
    private var rejectedRelease: AndroidUpdateRelease? = null
    private var waitingForSettings = false
    /**
     * The elapsedRealtime value when the last check started, used to throttle checks.
     */
    private var lastCheck: Long? = null
    private val stateHolder = mutableStateOf<AndroidUpdateState?>(null)
    val state: AndroidUpdateState? get() = stateHolder.value

    /**
     * Deletes APKs and abandons this app's sessions left from earlier runs; each abandon has its
     * own runCatching, so one failure does not stop the rest.
     */
    private val cleanup = viewModelScope.launch(Dispatchers.IO) {
        app.cacheDir.listFiles()
            ?.filter { file -> file.name.startsWith("offerpilot-update-") }
            ?.forEach(File::delete)
        runCatching {
            installer.mySessions.forEach { session ->
                runCatching { installer.abandonSession(session.sessionId) }
            }
        }
    }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receivedContext: Context, intent: Intent) {
            // Without a session in progress there is nothing to report on.
            val expected = sessionId ?: return
            if (intent.action != resultAction ||
                intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != expected
            ) return
            when (intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    confirmation = IntentCompat.getParcelableExtra(
                        intent,
                        Intent.EXTRA_INTENT,
                        Intent::class.java,
                    )
                    // Without install permission the session is abandoned and the Permission stage
                    // is shown; returnedFromSettings later restarts the check.
                    if (confirmation == null) failInstallation(R.string.android_update_install_failed)
                    else if (!canInstallPackages()) {
                        stopSession()
                        setStage(AndroidUpdateStage.Permission)
                    } else setStage(AndroidUpdateStage.Confirmation)
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    // sessionId is cleared first so that stopSession inside clearRelease does not
                    // abandon the session that just succeeded.
                    sessionId = null
                    clearRelease()
                }
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    failInstallation(R.string.android_update_install_cancelled)
                else -> failInstallation(R.string.android_update_install_failed)
            }
        }
    }

    init {
        ContextCompat.registerReceiver(
            app,
            receiver,
            IntentFilter(resultAction),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * The first check runs only if the last one began at least 5 s ago. After that the loop wakes
     * every 30 s and checks only if 30 s (required update) or 300 s have passed, so a required
     * update is checked on almost every wake.
     */
    suspend fun observeWhileForeground() {
        checkFeed(minimumAgeMillis = 5_000)
        while (currentCoroutineContext().isActive) {
            delay(30_000)
            checkFeed(if (state?.required == true) 30_000 else 300_000)
        }
    }

    /**
     * An age of 0 bypasses the throttle, and userRequested makes a failure appear as an issue on
     * the current state.
     */
    fun recheck() = checkFeed(0, userRequested = true)

    private fun checkFeed(
        minimumAgeMillis: Long,
        userRequested: Boolean = false,
        restart: Boolean = false,
    ) {
        val now = SystemClock.elapsedRealtime()
        // For example, with lastCheck 100,000 and now 103,000 under a 5,000 minimum, 3,000 < 5,000
        // and the call returns without checking.
        if (restart) feedJob?.cancel()
        else if (feedJob?.isActive == true) return
        else lastCheck?.let { previous -> if (now - previous < minimumAgeMillis) return }
        // This is set before the launch, so a failed check still counts toward the throttle.
        lastCheck = now
        feedJob = viewModelScope.launch {
            try {
                cleanup.join()
                val release = source.latest()
                applyRelease(release, userRequested)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The Checking stage is set by returnedFromSettings, so only that flow turns a
                // failed check into the Failed stage. A manual recheck only attaches an issue, and
                // background checks fail silently.
                if (state?.stage == AndroidUpdateStage.Checking) {
                    setStage(AndroidUpdateStage.Failed, R.string.android_update_check_failed)
                } else if (userRequested) {
                    setState(state?.copy(issue = R.string.android_update_check_failed))
                }
            }
        }
    }

    private fun applyRelease(latest: AndroidUpdateRelease?, retry: Boolean) {
        if (latest == null) {
            clearRelease()
            return
        }
        val current = state
        // The update was required, but the feed now offers the same version without forcing it, so
        // that version is deferred for a day and dropped.
        if (current?.required == true &&
            !latest.forceUpdate &&
            current.release.versionCode == latest.versionCode
        ) {
            deferVersion(latest.versionCode)
            clearRelease()
            return
        }
        val previous = latest.copy(forceUpdate = false)
        // `&&` binds tighter than `||`. The block runs when the version is not deferred, or when
        // the release is forced and is not the one whose APK was rejected, so forcing overrides a
        // deferral.
        if (latest.forceUpdate && previous != rejectedRelease || !isDeferred(latest.versionCode)) {
            // Releases are compared with forceUpdate ignored. A different release gets a fresh
            // download, while a change in forcing alone keeps the existing file.
            if (current == null || current.release.copy(forceUpdate = latest.forceUpdate) != latest) {
                clearRelease()
                download(latest)
                return
            }
            val forceChanged = current.release.forceUpdate != latest.forceUpdate
            setState(current.copy(
                release = latest,
                issue = if (retry) null else current.issue,
            ))
            // The stage is kept unless it is Checking, or is Permission after the user has
            // returned with permission granted; in those two cases the code below picks Ready or
            // Permission.
            if (current.stage != AndroidUpdateStage.Checking &&
                (
                    current.stage != AndroidUpdateStage.Permission ||
                        waitingForSettings ||
                        !canInstallPackages()
                    )
            ) {
                // A retry after a failure, or a Failed release that has just become forced, reuses
                // an APK still on disk; otherwise the download starts again.
                if (retry && current.stage == AndroidUpdateStage.Failed) {
                    val file = apk
                    if (file?.isFile == true) setStage(AndroidUpdateStage.Ready)
                    else download(latest)
                } else if (forceChanged &&
                    latest.forceUpdate &&
                    current.stage == AndroidUpdateStage.Failed
                ) {
                    val file = apk
                    if (file?.isFile == true) setStage(AndroidUpdateStage.Ready)
                    else download(latest)
                }
                return
            }
            setStage(
                if (canInstallPackages()) AndroidUpdateStage.Ready
                else AndroidUpdateStage.Permission,
            )
            return
        }
        // The release is deferred and is not overriding the deferral through forcing.
        clearRelease()
    }

    private fun download(release: AndroidUpdateRelease) {
        setState(AndroidUpdateState(release))
        // A random file name keeps each download separate; cleanup matches the name prefix.
        val file = File(app.cacheDir, "offerpilot-update-${UUID.randomUUID()}.apk")
        stateJob = viewModelScope.launch {
            try {
                source.download(release, file)
                apk = file
                rejectedRelease = null
                setStage(AndroidUpdateStage.Ready)
            } catch (error: CancellationException) {
                throw error
            } catch (error: InvalidUpdateApk) {
                // Recording the rejected release stops applyRelease from forcing the same download
                // again.
                rejectedRelease = release.copy(forceUpdate = false)
                setState(state?.copy(
                    stage = AndroidUpdateStage.Failed,
                    issue = R.string.android_update_invalid_apk,
                    rejected = true,
                ))
            } catch (error: Exception) {
                setStage(AndroidUpdateStage.Failed, R.string.android_update_download_failed)
            } finally {
                // A file that was not adopted into apk, after a failure or cancellation, is
                // deleted.
                if (apk != file) file.delete()
            }
        }
    }

    fun defer() {
        val current = state ?: return
        // Required updates cannot be deferred.
        if (current.required) return
        deferVersion(current.release.versionCode)
        clearRelease()
    }

    private fun deferVersion(version: Int) {
        preferences.edit {
            putInt("deferred_version", version)
            // One day from now.
            putLong("deferred_until", System.currentTimeMillis() + DeferralMillis)
        }
    }

    // A deferral only counts while it ends within the next day.
    private fun isDeferred(version: Int): Boolean {
        val delay = preferences.getLong("deferred_until", 0L) - System.currentTimeMillis()
        // The delay must be between 1 ms and one day. An expired deadline gives a value ≤ 0. A
        // deadline pushed further out, for example 90,000,000 ms after the clock is set back an
        // hour, is also treated as not deferred.
        return preferences.getInt("deferred_version", 0) == version && delay in 1..DeferralMillis
    }

    fun requestSettings(open: (Intent) -> Unit) {
        // Only acts in the Permission stage; waitingForSettings stops repeated taps from opening
        // Settings twice.
        if (state?.stage != AndroidUpdateStage.Permission || waitingForSettings) return
        if (canInstallPackages()) {
            returnedFromSettings()
            return
        }
        waitingForSettings = true
        try {
            open(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:${app.packageName}".toUri(),
                ),
            )
        } catch (error: RuntimeException) {
            // Settings could not be opened, so the flag is reset and the Permission stage shows an
            // issue.
            waitingForSettings = false
            setStage(
                AndroidUpdateStage.Permission,
                R.string.android_update_settings_unavailable,
            )
        }
    }

    fun returnedFromSettings() {
        waitingForSettings = false
        if (state?.stage != AndroidUpdateStage.Permission) return
        // Checking is a placeholder until the restarted feed check reaches applyRelease, which
        // then moves it to Ready, or to Failed if the check fails.
        if (canInstallPackages()) setStage(AndroidUpdateStage.Checking)
        else setStage(AndroidUpdateStage.Permission, R.string.android_update_permission_missing)
        checkFeed(0, restart = true)
    }

    fun install() {
        val current = state ?: return
        val file = apk ?: return
        // The Failed stage is accepted so that an install can be retried with the same file.
        if (current.stage != AndroidUpdateStage.Ready && current.stage != AndroidUpdateStage.Failed) return
        if (!canInstallPackages()) {
            setStage(AndroidUpdateStage.Permission)
            return
        }
        setStage(AndroidUpdateStage.Installing)
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            setSize(current.release.apkSize)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the session asks for no user action, but the system may
                // still ask; the receiver then gets STATUS_PENDING_USER_ACTION.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
        }
        val createdSession = try {
            installer.createSession(params)
        } catch (error: Exception) {
            failInstallation(R.string.android_update_install_failed)
            return
        }
        // Stored before writing, so the receiver accepts the result for this session.
        sessionId = createdSession
        stateJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    writeSession(createdSession, file, current.release.apkSize)
                }
                // From Android 12 the PendingIntent is mutable so the installer can add status
                // extras. The session id as request code keeps the intents of different sessions
                // apart.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else 0
                val result = PendingIntent.getBroadcast(
                    app,
                    createdSession,
                    Intent(resultAction).setPackage(app.packageName),
                    flags,
                )
                installer.openSession(createdSession).use { session -> session.commit(result.intentSender) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failInstallation(R.string.android_update_install_failed)
            }
        }
    }

    private suspend fun writeSession(sessionId: Int, file: File, expectedSize: Long) {
        // Copies in 64 KiB chunks and checks for cancellation before each read, so cancelling
        // stateJob stops a long write. fsync flushes the data before the stream closes.
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, expectedSize).use { output ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                    }
                }
                session.fsync(output)
            }
        }
    }

    fun openConfirmation(open: (Intent) -> Unit) {
        // The intent is used once; clearing it first means a second call finds nothing to open.
        val intent = confirmation ?: return
        if (state?.stage != AndroidUpdateStage.Confirmation) return
        confirmation = null
        // The stage stays Installing until the receiver reports the final status.
        setStage(AndroidUpdateStage.Installing)
        try {
            open(intent)
        } catch (error: RuntimeException) {
            failInstallation(R.string.android_update_install_failed)
        }
    }

    private fun failInstallation(message: Int) {
        stopSession()
        // If the permission was withdrawn, the Permission stage replaces Failed so the user is
        // sent to grant it.
        if (canInstallPackages()) setStage(AndroidUpdateStage.Failed, message)
        else setStage(AndroidUpdateStage.Permission)
    }

    private fun canInstallPackages(): Boolean = app.packageManager.canRequestPackageInstalls()

    /**
     * A missing issue resets it to null. With no current state, copy is skipped and the state
     * stays null.
     */
    private fun setStage(stage: AndroidUpdateStage, issue: Int? = null) {
        setState(state?.copy(stage = stage, issue = issue))
    }

    /**
     * Order matters: the job is cancelled before its session is abandoned and its file deleted,
     * and the exposed state is cleared last.
     */
    private fun clearRelease() {
        stateJob?.cancel()
        stopSession()
        apk?.delete()
        apk = null
        setState(null)
    }

    private fun stopSession() {
        val previous = sessionId
        // The fields are cleared before abandoning, so a late broadcast for this session is
        // ignored; an abandon failure is swallowed.
        sessionId = null
        confirmation = null
        previous?.let { id -> runCatching { installer.abandonSession(id) } }
    }

    override fun onCleared() {
        // The receiver is unregistered before clearRelease abandons the session, so no result
        // arrives during teardown.
        app.unregisterReceiver(receiver)
        clearRelease()
        super.onCleared()
    }

    private fun setState(value: AndroidUpdateState?) {
        stateHolder.value = value
    }
}
