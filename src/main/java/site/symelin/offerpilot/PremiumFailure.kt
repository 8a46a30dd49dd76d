/*
 * An IllegalStateException that also carries an integer status with its message.
 */
package site.symelin.offerpilot

class PremiumFailure(val status: Int, message: String) : IllegalStateException(message)
