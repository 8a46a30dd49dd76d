/*
 * Holds the interview screens' fixed UI pieces as composable lambdas in a single object, so each
 * lambda is created once rather than rebuilt at every call site. Most entries are button labels
 * with a RowScope receiver, which matches the content slot of Compose buttons. The entries without
 * a receiver fit title, text, label or placeholder slots instead. Every entry is an internal var,
 * so code in the same module can replace one at runtime, and later reads of that field get the
 * replacement. Only targetArrangement takes data: a JSON row and a highlight flag, which it passes
 * on to InterviewArrangement.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Shared composable lambdas used by the NativeInterview screens.
object NativeInterviewSingletons {
  // Shows the full arrangement when asked to or when no interview status is recorded yet.
  internal var targetArrangement: @Composable (JSONObject, Boolean) -> Unit = @Composable fun(row: JSONObject, highlight: Boolean) {
      // The flag passed on is true if the caller asked for highlighting or the row's
      // "interview_status" text equals "none". For example, highlight false with status "none"
      // gives true, while highlight false with status "invited" gives false.
      InterviewArrangement(row, highlight || pText(row, "interview_status") == "none")
    }

  /**
   * Shows the same text as backToDeskLabel, but the two are separate fields, so changing the
   * wording or replacing the lambda here leaves that one as it is.
   */
  internal var leaveAttemptLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("返回練習桌")
    }

  internal var reloadLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("重新載入")
    }

  internal var resumeAttemptLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("繼續未提交的練習")
    }

  internal var courseCalendarLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("查看課程日曆")
    }

  internal var startPracticeLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("開始練習")
    }

  internal var admissionCalendarLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("查看升學日曆")
    }

  internal var recordInvitationLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("記錄面試通知")
    }

  internal var recordsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("我的練習及舊版資料")
    }

  internal var backToDeskLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      // This is the same label as the one above but a separate instance with its own name, so
      // editing one leaves the other untouched.
      Text("返回練習桌")
    }

  internal var saveRawRecordLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("儲存原始紀錄")
    }

  /**
   * Has no receiver, unlike the button labels, so it fits a text field's label slot;
   * noteFieldPlaceholder below has the same shape.
   */
  internal var noteFieldLabel: @Composable () -> Unit = @Composable fun() {
      Text("我的備註（選填）")
    }

  internal var noteFieldPlaceholder: @Composable () -> Unit = @Composable fun() {
      Text("例如想補充的例子、說得太快的地方")
    }

  internal var retrySaveNotesLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("重試儲存備註")
    }

  internal var answerAgainLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("再答這題")
    }

  internal var copyPageNotesLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("複製本頁備註")
    }

  internal var savePageNotesLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("儲存本頁備註")
    }

  internal var loadSavedVersionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("載入已儲存版本")
    }

  internal var previousQuestionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("上一題")
    }

  internal var nextQuestionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("下一題")
    }

  internal var copyReviewLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("複製完整回顧")
    }

  internal var saveReviewLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("儲存完整回顧")
    }

  internal var submitLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("提交並查看示例")
    }

  /**
   * This entry and the three after it are two RowScope button labels followed by a receiverless
   * title and text, the shapes of an alert dialog's confirm, dismiss, title and text slots. The
   * reload group further down repeats that order.
   */
  internal var confirmSubmitLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("確認提交")
    }

  internal var continuePracticeLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("繼續練習")
    }

  internal var submitDialogTitle: @Composable () -> Unit = @Composable fun() {
      Text("完成這組口頭練習？")
    }

  internal var submitDialogText: @Composable () -> Unit = @Composable fun() {
      Text("提交後會顯示所有題目的示例、要點及追問，這組備註將無法修改。")
    }

  internal var confirmReloadLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("載入")
    }

  internal var cancelReloadLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("返回")
    }

  internal var reloadDialogTitle: @Composable () -> Unit = @Composable fun() {
      Text("載入已儲存版本？")
    }

  internal var reloadDialogText: @Composable () -> Unit = @Composable fun() {
      Text("本頁尚未儲存的修改將被捨棄。")
    }

  /**
   * Like the other labels it keeps no state and reads nothing, so replacing it changes only the
   * text that later compositions show.
   */
  internal var resetLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("重設")
    }

}
