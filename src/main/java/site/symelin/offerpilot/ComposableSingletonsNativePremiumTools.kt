/*
 * Supplies fixed text content for the premium tools screen, covering an entitlement recheck,
 * course search, confirming chosen courses and paging in a picker. Each value is an ordinary
 * lambda stored once in the object rather than a keyed instance.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared capture-free instances used by NativePremiumTools.kt, so one instance serves every use.
 */
object NativePremiumToolsSingletons {
    internal val recheckEntitlementLabel: @Composable (RowScope.() -> Unit) =
        @Composable { _: RowScope ->
                    Text("重新核對年度權益")
            }

    /**
     * This is the only value here with no RowScope receiver, so it suits a plain composable slot.
     */
    internal val courseSearchPlaceholder: @Composable (() -> Unit) = @Composable {
        Text("搜尋院校、課程或編號")
    }

    internal val confirmChosenCoursesLabel: @Composable (RowScope.() -> Unit) =
        @Composable { _: RowScope ->
                    Text("核對所選課程")
            }

    internal val pickerPreviousPageLabel: @Composable (RowScope.() -> Unit) =
        @Composable { _: RowScope ->
                    Text("上一頁")
            }

    internal val pickerNextPageLabel: @Composable (RowScope.() -> Unit) =
        @Composable { _: RowScope ->
                    Text("下一頁")
            }
}
