package site.symelin.offerpilot

/**
 * An analysis failure; callers react to code (login_required ends the session) and show message.
 */
class NativeAnalysisException(val code: String, message: String) : Exception(message)
