/*
 * Parses update metadata, fetched through a field lookup, into an AndroidUpdateRelease. Malformed
 * entries are rejected, and null is returned when the release offers nothing newer for this
 * device. read checks field types first, then ranges and formats, and only then compares against
 * the installed version and the device SDK.
 */
package site.symelin.offerpilot

import java.io.IOException

internal data class AndroidUpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val apkSize: Long,
    val sha256: String,
    val forceUpdate: Boolean
) {
    /**
     * Derived from versionCode; read requires the metadata's apk_path to equal this exact string.
     */
    val apkPath: String get() = "/api/android/updates/$versionCode.apk"

    companion object {
        @Throws(IOException::class)
        fun read(
            field: (String) -> Any?,
            appPackage: String,
            installedVersion: Int,
            sdk: Int
        ): AndroidUpdateRelease? {
            // Metadata for another package is rejected outright, before any other field is parsed.
            if (field("package_name") != appPackage) invalidMetadata()
            val versionCode = field("version_code").jsonInteger() ?: invalidMetadata()
            val minSdk = field("min_sdk").jsonInteger() ?: invalidMetadata()
            val apkSize = field("apk_size").jsonInteger() ?: invalidMetadata()
            val versionName = field("version_name") as? String ?: invalidMetadata()
            val sha256 = field("sha256") as? String ?: invalidMetadata()
            val forceUpdate = field("force_update") as? Boolean ?: invalidMetadata()
            if (
                versionCode !in 1..MaximumVersionCode ||
                minSdk !in 1..Int.MAX_VALUE.toLong() ||
                apkSize !in 1..MaximumApkBytes ||
                versionName.length > 32 ||
                !VersionNamePattern.matches(versionName) ||
                !Sha256Pattern.matches(sha256) ||
                field("apk_path") != "/api/android/updates/$versionCode.apk"
            ) {
                invalidMetadata()
            }
            // Valid metadata can still not apply here. For example, installed version 7 with
            // versionCode 7, or minSdk 30 on sdk 29, yields null rather than an error.
            if (versionCode <= installedVersion || minSdk > sdk) return null
            return AndroidUpdateRelease(
                versionCode.toInt(),
                versionName,
                minSdk.toInt(),
                apkSize,
                sha256,
                forceUpdate
            )
        }
    }
}
