/*
 * Keeps a fixed set of composable lambdas, each showing one Text label, so callers can pass the
 * same instance as slot content instead of building a new lambda each time.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton composable lambdas used by NativeCalendarReminderUi.kt.
 */
internal object NativeCalendarReminderUiSingletons {
  /**
   * The RowScope receiver lets this lambda fill slots typed as RowScope content. The Text inside
   * does not use the receiver.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u95DC\u9589")}


  /**
   * This one has no receiver, unlike the RowScope labels, so it fits slots typed as a plain
   * composable lambda.
   */
  internal val appRemindersTitle: @Composable () -> Unit =
      {
        Text("App \u63D0\u9192")}


  internal val allowNotificationsLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u5141\u8A31\u901A\u77E5")}


  internal val openNotificationSettingsLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u958B\u555F Android \u901A\u77E5\u8A2D\u5B9A")}


  internal val saveOffsetsLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u5132\u5B58")}


  internal val cancelOffsetsLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u53D6\u6D88")}


  /**
   * This title also has no receiver, so it cannot be passed where RowScope content is expected.
   */
  internal val offsetsTitle: @Composable () -> Unit =
      {
        Text("\u8ABF\u6574\u6B64\u4E8B\u9805\u63D0\u9192")}


  internal val restoreDefaultLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u6062\u5FA9\u9810\u8A2D")}


  internal val turnOffItemRemindersLabel: @Composable RowScope.() -> Unit =
      {
        Text("\u95DC\u9589\u6B64\u4E8B\u9805\u63D0\u9192")}

}
