/*
 * Shared helpers and limits for parsing the release feed, hashing downloads and comparing APK
 * signers.
 */
@file:JvmName("NativeUpdateDownloadKt")

package site.symelin.offerpilot

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import java.io.IOException

internal fun invalidMetadata(): Nothing {
    throw IOException("Invalid Android release metadata")
}

/**
 * Only Int or Long is accepted, so 3.0 or "3" yields null.
 */
internal fun Any?.jsonInteger(): Long? = when (this) {
    is Int -> toLong()
    is Long -> this
    else -> null
}

/**
 * Returns an empty set when the package info carries no signers.
 */
internal fun PackageInfo.currentSigners(): Set<Signature> =
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
            signingInfo?.apkContentsSigners
        else -> @Suppress("DEPRECATION") signatures
    }?.toSet().orEmpty()

/**
 * Each byte becomes two lowercase hex digits, with -1 giving "ff", so a 32-byte digest yields 64
 * characters, as Sha256Pattern expects.
 */
internal fun ByteArray.sha256Hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Matches dot-separated digit groups such as "1.10.3", with no leading or trailing dot.
 */
internal val VersionNamePattern = Regex("""[0-9]+(?:\.[0-9]+)*""")

internal val Sha256Pattern = Regex("""[0-9a-f]{64}""")

internal const val UpdateEndpoint = "/api/android/updates"

internal const val MaximumFeedBytes = 16 * 1_024

/**
 * 100 MiB, which is 104,857,600 bytes.
 */
internal const val MaximumApkBytes = 100L * 1_024L * 1_024L

internal const val MaximumVersionCode = 2_100_000_000L
