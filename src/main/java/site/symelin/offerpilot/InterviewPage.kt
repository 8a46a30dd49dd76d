package site.symelin.offerpilot

/**
 * Screens of the interview flow, one value per page.
 */
private enum class InterviewPage { Desk, Picker, Attempt, Records, Invitation }
