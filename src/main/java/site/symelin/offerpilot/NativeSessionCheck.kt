/*
 * The four outcomes that checkNativeSession can derive from a session response.
 */
package site.symelin.offerpilot

enum class NativeSessionCheck {
    Authorized,
    Expired,
    NotEntitled,
    Retry
}
