package site.symelin.offerpilot

/** Steps of the planning flow, in order. */
enum class PlanningStep(val label: String, val heading: String) {
    /**
     * Declaration order is the flow order, so moving entries changes the sequence.
     */
    Scores("成績", "輸入文憑試成績"),
    Preferences("偏好", "設定個人配對"),
    Review("核對", "核對成績與偏好"),
}
