/*
 * Six named stages a checkout moves through, from Loading to Order.
 */
package site.symelin.offerpilot

enum class CheckoutStage { Loading, Unavailable, Details, Review, Pending, Order }
