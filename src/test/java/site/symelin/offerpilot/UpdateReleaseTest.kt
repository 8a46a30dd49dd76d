/*
 * Tests how update metadata becomes an AndroidUpdateRelease. A well-formed release is returned
 * only if it is newer than the installed version and the device SDK meets its minimum. Malformed
 * fields throw IOException whether or not the release is newer.
 */
package site.symelin.offerpilot

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateReleaseTest {
    private val valid = mapOf<String, Any?>(
        "package_name" to BuildConfig.APPLICATION_ID,
        "version_code" to 10,
        "version_name" to "0.5.0",
        "min_sdk" to 26,
        "apk_size" to 5_000_000L,
        "sha256" to "ab".repeat(32),
        "force_update" to true,
        "apk_path" to "/api/android/updates/10.apk",
    )

    /**
     * Changes are added after the valid fields, so each replaces one; fields are read through the
     * map's get, against version 9 installed on SDK 35.
     */
    private fun read(vararg changes: Pair<String, Any?>, installed: Int = 9, sdk: Int = 35) =
        AndroidUpdateRelease.read((valid + changes)::get, BuildConfig.APPLICATION_ID, installed, sdk)

    @Test
    fun onlyANewerReleaseForThisSdkIsAnUpdate() {
        assertEquals(AndroidUpdateRelease(10, "0.5.0", 26, 5_000_000L, "ab".repeat(32), true), read())
        // An equal version gives null, and so does an SDK below min_sdk; an SDK equal to min_sdk
        // is accepted.
        assertNull(read(installed = 10))
        assertNull(read(sdk = 25))
        assertNotNull(read(sdk = 26))
    }

    @Test
    fun malformedMetadataThrowsEvenWhenNotNewer() {
        // With installed = 100 every case is older than the install, so these throws show the
        // fields are validated before versions are compared.
        listOf(
            "package_name" to "other.app",
            "version_code" to "10",
            "version_name" to null,
            "force_update" to "true",
            "min_sdk" to 0,
            "min_sdk" to Int.MAX_VALUE + 1L,
            "apk_size" to 104_857_601L,
            "version_name" to "0.5.0-beta",
            "version_name" to "1.",
            "version_name" to "1".repeat(33),
            "sha256" to "AB".repeat(32),
            "apk_path" to "/api/android/updates/11.apk",
        ).forEach { change ->
            assertThrows(change.toString(), IOException::class.java) { read(change, installed = 100) }
        }
        // A version code of 2,100,000,001 fails even with an apk_path that matches it.
        assertThrows(IOException::class.java) {
            read("version_code" to 2_100_000_001L, "apk_path" to "/api/android/updates/2100000001.apk")
        }
    }

    @Test
    fun onlyIntAndLongAreJsonIntegers() {
        // Int and Long widen to Long; a Double, even an integral one, and a numeric string give
        // null.
        assertEquals(3L, 3.jsonInteger())
        assertEquals(3_000_000_000L, 3_000_000_000L.jsonInteger())
        assertNull(3.0.jsonInteger())
        assertNull("3".jsonInteger())
    }
}
