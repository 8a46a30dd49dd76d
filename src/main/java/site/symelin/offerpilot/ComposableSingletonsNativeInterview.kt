package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Shared composable lambdas used by the NativeInterview screens, keyed by their compiler ids.
object ComposableSingletonsNativeInterviewKt {
  // Shows the full arrangement when asked to or when no interview status is recorded yet.
  internal var `lambda$_2141649364`: @Composable (JSONObject, Boolean) -> Unit = @Composable fun(row: JSONObject, highlight: Boolean) {
      // The match is exact and case-sensitive, so any other status value, including a different
      // spelling of "none", passes highlight through unchanged.
      InterviewArrangement(row, highlight || pText(row, "interview_status") == "none")
    }

  internal var `lambda$682373901`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("返回練習桌")
    }

  internal var `lambda$_1212940265`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("重新載入")
    }

  internal var `lambda$_1573547862`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("繼續未提交的練習")
    }

  internal var `lambda$_809319650`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("查看課程日曆")
    }

  internal var `lambda$_1460049028`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("開始練習")
    }

  internal var `lambda$_1282553254`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("查看升學日曆")
    }

  internal var `lambda$1448412606`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("記錄面試通知")
    }

  internal var `lambda$822133878`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("我的練習及舊版資料")
    }

  internal var `lambda$_904448765`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      // This is the same label as the one above but a separate instance with its own key, so
      // editing one leaves the other untouched.
      Text("返回練習桌")
    }

  internal var `lambda$_1229349626`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("儲存原始紀錄")
    }

  /**
   * This is a plain composable with no RowScope receiver, so it can fill a slot that does not sit
   * inside a Row, such as a text field label.
   */
  internal var `lambda$_138575882`: @Composable () -> Unit = @Composable fun() {
      Text("我的備註（選填）")
    }

  /**
   * This is placeholder text for the optional note field and is shown only as a hint, not as a
   * saved value.
   */
  internal var `lambda$_727510409`: @Composable () -> Unit = @Composable fun() {
      Text("例如想補充的例子、說得太快的地方")
    }

  internal var `lambda$_1771088392`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("重試儲存備註")
    }

  internal var `lambda$1323740487`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("再答這題")
    }

  internal var `lambda$_1719533698`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      // "Copy" and "save" for the page notes are separate labels, so each action can be relabelled
      // on its own.
      Text("複製本頁備註")
    }

  internal var `lambda$_1579724633`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("儲存本頁備註")
    }

  internal var `lambda$502170560`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("載入已儲存版本")
    }

  internal var `lambda$_607221901`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("上一題")
    }

  internal var `lambda$_1853860374`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("下一題")
    }

  internal var `lambda$734939982`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      // These labels cover the whole review, while the pair above covers only the current page's
      // notes.
      Text("複製完整回顧")
    }

  internal var `lambda$1986375941`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("儲存完整回顧")
    }

  internal var `lambda$_1000245583`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("提交並查看示例")
    }

  internal var `lambda$_1475365129`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("確認提交")
    }

  internal var `lambda$_926824907`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("繼續練習")
    }

  internal var `lambda$1614991312`: @Composable () -> Unit = @Composable fun() {
      Text("完成這組口頭練習？")
    }

  internal var `lambda$_258222225`: @Composable () -> Unit = @Composable fun() {
      // The wording tells the user that notes cannot be changed after submission, so it must be
      // updated if that rule changes.
      Text("提交後會顯示所有題目的示例、要點及追問，這組備註將無法修改。")
    }

  internal var `lambda$326368046`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("載入")
    }

  internal var `lambda$_807456020`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("返回")
    }

  internal var `lambda$_1958460985`: @Composable () -> Unit = @Composable fun() {
      Text("載入已儲存版本？")
    }

  internal var `lambda$1769594278`: @Composable () -> Unit = @Composable fun() {
      // This warns that unsaved edits on the page are discarded, which pairs with the title asking
      // whether to load the saved version.
      Text("本頁尚未儲存的修改將被捨棄。")
    }

  internal var `lambda$_762036152`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
      Text("重設")
    }

}
