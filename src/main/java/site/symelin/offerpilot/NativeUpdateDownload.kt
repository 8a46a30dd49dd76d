/*
 * Fetches a JSON release feed from one fixed HTTPS origin, then downloads the APK it describes
 * into a caller-supplied file and checks it. latest() reads the feed through connect(), caps its
 * size and hands the release object to AndroidUpdateRelease.read along with the installed version
 * and SDK level. download() streams the APK through connect(), enforcing the advertised size and
 * SHA-256 as it writes, and then validateApk compares the archive with the installed package. Both
 * methods run on Dispatchers.IO, check for cancellation between reads and disconnect in finally.
 */
package site.symelin.offerpilot

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

internal class NativeUpdateDownload(private val context: Context) {
    private val origin = URI("https://updates.example").parseServerAuthority()

    init {
        // Construction fails with IllegalStateException unless the parsed origin prints back
        // exactly as written, because connect() builds each URL by plain string concatenation onto
        // it.
        check(origin.toString() == "https://updates.example")
    }

    suspend fun latest(): AndroidUpdateRelease? = withContext(Dispatchers.IO) {
        val connection = connect("$UpdateEndpoint/latest", "application/json")
        val feed = try {
            connection.inputStream.use { input ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                while (true) {
                    ensureActive()
                    val read = input.read(buffer)
                    if (read == -1) break
                    // The check runs before writing, so the buffer never grows past
                    // MaximumFeedBytes (16,384); for example, 16,000 buffered bytes plus a
                    // 4,096-byte read throws.
                    if (bytes.size() + read > MaximumFeedBytes) {
                        throw IOException("Android release feed is too large")
                    }
                    bytes.write(buffer, 0, read)
                }
                // The bytes are decoded only after the stream ends, so a multibyte UTF-8 character
                // split across two reads stays intact.
                JSONTokener(bytes.toString(Charsets.UTF_8.name())).run {
                    val value = nextValue() as? JSONObject
                        ?: throw IOException("Invalid Android release feed")
                    // Anything after the top-level object makes the feed invalid.
                    if (nextClean() != Char.MIN_VALUE) {
                        throw IOException("Invalid Android release feed")
                    }
                    value
                }
            }
        } finally {
            connection.disconnect()
        }
        // ok must be the JSON boolean true; a string "true" or the number 1 is rejected. A missing
        // release key is an error.
        if (feed.opt("ok") != true || !feed.has("release")) {
            throw IOException("Invalid Android release feed")
        }
        val release = when (val value = feed.opt("release")) {
            // An explicit JSON null release means there is no update, which differs from a missing
            // key.
            JSONObject.NULL -> return@withContext null
            is JSONObject -> value
            else -> throw IOException("Invalid Android release feed")
        }
        // release::opt lets read look up each release field by name.
        AndroidUpdateRelease.read(
            field = release::opt,
            appPackage = context.packageName,
            installedVersion = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0),
            ).toInt(),
            sdk = Build.VERSION.SDK_INT,
        )
    }

    suspend fun download(release: AndroidUpdateRelease, target: File) {
        withContext(Dispatchers.IO) {
            val digest = MessageDigest.getInstance("SHA-256")
            val connection = connect(release.apkPath, "application/vnd.android.package-archive")
            try {
                // Content-Length is optional. When it is present, it must parse and equal apkSize
                // exactly, so a mismatch is rejected before any body is read.
                connection.getHeaderField("Content-Length")?.let { length ->
                    if (length.toLongOrNull() != release.apkSize) throw InvalidUpdateApk()
                }
                var copied = 0L
                connection.inputStream.use { input ->
                    target.outputStream().buffered().use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            copied += read
                            // Reading stops as soon as the body exceeds the advertised size, so an
                            // oversized stream never fully reaches target.
                            if (copied > release.apkSize) throw InvalidUpdateApk()
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // A body that ends early is caught here, after EOF.
                if (copied != release.apkSize) throw InvalidUpdateApk()
                // The expected hash is compared as lowercase hex, the form sha256Hex produces.
                if (digest.digest().sha256Hex() != release.sha256) {
                    throw InvalidUpdateApk()
                }
                // This runs after the output stream is closed, because getPackageArchiveInfo reads
                // the finished file from its path.
                validateApk(target, release)
            } finally {
                connection.disconnect()
            }
        }
    }

    // The downloaded APK must be a newer, non-debuggable build of this app that matches the
    // release metadata and is signed by the same signers as the installed app.
    private fun validateApk(target: File, release: AndroidUpdateRelease) {
        val packages = context.packageManager
        // This is the same SDK split that currentSigners uses to pick between signingInfo and
        // signatures.
        val flags = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                PackageManager.GET_SIGNING_CERTIFICATES
            else -> @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val current = packages.getPackageInfo(context.packageName, flags)
        val archive = packages.getPackageArchiveInfo(target.absolutePath, flags)
            ?: throw InvalidUpdateApk()
        val application = archive.applicationInfo ?: throw InvalidUpdateApk()
        val signers = current.currentSigners()
        // The archive version must equal the release metadata and be strictly greater than the
        // installed version. For example, if 41 is installed, 42 passes and 41 fails. Without the
        // isEmpty check, two empty signer sets would compare equal.
        if (archive.packageName != context.packageName ||
            PackageInfoCompat.getLongVersionCode(archive) != release.versionCode.toLong() ||
            PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(current) ||
            archive.versionName != release.versionName ||
            application.minSdkVersion != release.minSdk ||
            application.minSdkVersion > Build.VERSION.SDK_INT ||
            application.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 ||
            signers.isEmpty() ||
            archive.currentSigners() != signers
        ) {
            throw InvalidUpdateApk()
        }
    }

    private fun connect(path: String, mimeType: String): HttpURLConnection {
        // The path is appended unchanged to the origin string, so it must start with a slash.
        val url = URI("${origin}$path").toURL()
        val connection = (url.openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so a 3xx response is not 200 and is rejected below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", mimeType)
            // Identity encoding keeps the bytes read equal to Content-Length and apkSize.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Android update is unavailable")
            }
            return connection
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
    }
}
