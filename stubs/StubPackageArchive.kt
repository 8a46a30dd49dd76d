/*
 * Stands in for two package-manager calls Robolectric cannot do on an APK file: getPackageArchiveInfo (its package
 * manager gives null for an archive on disk) reads the archive's package, version, minimum SDK and debuggable flag
 * with Debian's aapt (dump badging) and its signers from the APK's JAR signature; and an install session's openWrite
 * (Robolectric drops the bytes) keeps what the app writes, so a test can compare it with the APK.
 */
package site.symelin.offerpilot.stubs

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class StubPackageArchive : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val aapt = ProcessBuilder("aapt", "dump", "badging", archiveFilePath).redirectErrorStream(true).start()
        val badging = aapt.inputStream.bufferedReader().readText()
        if (aapt.waitFor() != 0) return null
        fun value(pattern: String) = Regex(pattern).find(badging)?.groupValues?.get(1)
        // Android reads a v1-signed APK's signers from the certificates every entry is signed with.
        val signers = JarFile(archiveFilePath, true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml") ?: return null
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates.first().encoded) }
        }
        val name = value("package: name='([^']*)'") ?: return null
        return PackageInfo().apply {
            packageName = name
            longVersionCode = value("versionCode='([0-9]+)'")?.toLong() ?: 0
            versionName = value("versionName='([^']*)'")
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                minSdkVersion = value("sdkVersion:'([0-9]+)'")?.toInt() ?: 1
                if ("application-debuggable" in badging) this.flags = ApplicationInfo.FLAG_DEBUGGABLE
            }
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
                signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray()) }
            }
        }
    }
}

@Implements(PackageInstaller.Session::class)
class StubInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written = it }

    companion object {
        /** What the app wrote into the latest install session. */
        var written = ByteArrayOutputStream()
    }
}
