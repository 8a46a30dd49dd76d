package site.symelin.offerpilot

private const val DeferredVersion = "deferred_version"

private const val DeferredUntil = "deferred_until"

/**
 * One day in milliseconds: 24 × 60 × 60 × 1,000 = 86,400,000.
 */
private const val DeferralMillis = 24 * 60 * 60 * 1_000L

private const val ApkCachePrefix = "offerpilot-update-"
