/*
 * Fetches the legacy export payload, renders it with toString(2), and passes its UTF-8 bytes to
 * exportJson under a fixed file name.
 */
package site.symelin.offerpilot

internal suspend fun exportLegacyBackup(
    access: PremiumAccess,
    exportJson: (String, ByteArray) -> Unit,
) {
    exportJson(
        "OfferPilot-舊版模擬備份.json",
        access.get(suffix = "/legacy-export").toString(2).encodeToByteArray(),
    )
}
