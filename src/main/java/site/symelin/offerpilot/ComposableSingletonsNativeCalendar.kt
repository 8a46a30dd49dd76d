/*
 * Holds one shared instance of each fixed composable lambda that the calendar screen passes into
 * slots such as button content, labels, titles, icons and list items. None of the lambdas takes
 * parameters or captures outer state, so the same object can be reused on every recomposition
 * instead of being rebuilt. Each receiver type (ColumnScope, RowScope, LazyItemScope or none)
 * matches the kind of slot the lambda is written for.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Shared singleton instances of the [Composable] lambdas used by the calendar screen.
 *
 * @suppress
 */
internal object NativeCalendarSingletons {
  /**
   * The ColumnScope receiver restricts this intro to slots that expect column content.
   */
  internal val pageIntro: @Composable ColumnScope.() -> Unit = @Composable {
    PageIntro("升學日曆", "此功能適用於 2027/28 入學年度。")
  }

  internal val reloadLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("重新載入")
  }

  /**
   * The LazyItemScope receiver makes this loading indicator usable only as an item inside a lazy
   * list.
   */
  internal val loadingProgress: @Composable LazyItemScope.() -> Unit = @Composable {
    WorkspaceProgress("正在載入升學日曆…")
  }

  internal val previousMonthIcon: @Composable () -> Unit = @Composable {
    // Unlike the plain Text labels, this icon's content description goes through localizedCopy
    // instead of being passed as a literal.
    Icon(painterResource(R.drawable.ic_arrow_back), localizedCopy("上一個月"))
  }

  internal val nextMonthIcon: @Composable () -> Unit = @Composable {
    Icon(painterResource(R.drawable.ic_arrow_forward), localizedCopy("下一個月"))
  }

  internal val thisMonthLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("返回本月")
  }

  /**
   * This is also a lazy list item, shown when the list has no entries matching the current filter.
   */
  internal val emptyMessage: @Composable LazyItemScope.() -> Unit = @Composable {
    WorkspaceMessage("這段時間沒有符合篩選的日程。")
  }

  internal val filterDoneLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("完成")
  }

  internal val clearFilterLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("清除篩選")
  }

  internal val filterTitle: @Composable () -> Unit = @Composable {
    Text("篩選日程")
  }

  internal val newItemButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The Row keeps 6dp between the icon and the text and centres both vertically within the
    // button.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment =
        Alignment.CenterVertically) {
      // The icon has a null content description, so the text beside it is the button's only
      // accessible label.
      Icon(painterResource(R.drawable.ic_plus), contentDescription = null, modifier =
          Modifier.size(18.dp))
      // The weight of 1f with fill set to false lets a long label shrink into the width left after
      // the icon, without forcing a short label to fill that space.
      Text("新增個人事項", modifier = Modifier.weight(1f, fill = false))
    }
  }

  internal val appRemindersMenuLabel: @Composable () -> Unit = @Composable {
    Text("App 提醒")
  }

  internal val emailRemindersMenuLabel: @Composable () -> Unit = @Composable {
    Text("電郵提醒")
  }

  internal val downloadMenuLabel: @Composable () -> Unit = @Composable {
    Text("下載日曆檔")
  }

  internal val addItemLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("新增個人事項")
  }

  internal val confirmReviewedLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("確認已核對")
  }

  internal val titleLabel: @Composable () -> Unit = @Composable {
    Text("事項名稱")
  }

  /**
   * This shows the same text as clearTimeLabel but is a separate instance, so editing one leaves
   * the other unchanged.
   */
  internal val clearDateLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("清除")
  }

  internal val clearTimeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("清除")
  }

  internal val itemRemindersLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("調整此事項提醒")
  }

  internal val notesLabel: @Composable () -> Unit = @Composable {
    Text("個人備註")
  }

  internal val loadLatestLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("載入最新版本供核對")
  }

  internal val openLatestLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("開啟最新版本")
  }

  internal val saveArrangementLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("儲存安排")
  }

  internal val untrackLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("取消追蹤")
  }

  /**
   * This is a separate instance from closeEmailRemindersLabel even though the text is identical.
   */
  internal val closeDetailLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("關閉")
  }

  internal val closeEmailRemindersLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("關閉")
  }

  internal val emailRemindersTitle: @Composable () -> Unit = @Composable {
    Text("電郵提醒")
  }

  internal val reloadRemindersLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("重新載入")
  }

  // The date and time fields of an item's arrangement.
  internal val dateLabel: @Composable () -> Unit = @Composable {
    // The label only states the expected date format; no input is checked here.
    Text("日期（YYYY-MM-DD）")
  }

  internal val timeLabel: @Composable () -> Unit = @Composable {
    // As with the date field, this label only states the HH:MM format.
    Text("時間（HH:MM）")
  }
}
