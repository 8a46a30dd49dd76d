/*
 * A row's list position with its top and bottom offsets.
 */
package site.symelin.offerpilot

data class ChoiceDropRow(val position: Int, val top: Int, val bottom: Int)
