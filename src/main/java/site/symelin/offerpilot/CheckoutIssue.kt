/*
 * Plain exception subclass that carries a message and nothing else.
 */
package site.symelin.offerpilot

internal class CheckoutIssue(message: String) : Exception(message)
