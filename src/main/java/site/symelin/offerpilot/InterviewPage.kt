/*
 * Names each screen the interview flow can show.
 */
package site.symelin.offerpilot

internal enum class InterviewPage { Desk, Picker, Attempt, Records, Invitation }
