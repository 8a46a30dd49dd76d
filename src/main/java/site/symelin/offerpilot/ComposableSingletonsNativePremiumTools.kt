package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Same pattern: shared capture-free instances, each identified by its integer key, so one instance
 * serves every use.
 */
object ComposableSingletonsNativePremiumToolsKt {
    internal val `lambda$584405337`: @Composable (RowScope.() -> Unit) =
        { Text("重新核對年度權益") }

    internal val `lambda$703600645`: @Composable (() -> Unit) = composableLambdaInstance(703600645, false, @Composable {
        Text("搜尋院校、課程或編號")
    }) as @Composable (() -> Unit)

    internal val `lambda$-1184581302`: @Composable (RowScope.() -> Unit) =
        { Text("核對所選課程") }

    /**
     * These two are text labels for paging, cast to the RowScope receiver type that button content
     * slots expect.
     */
    internal val `lambda$1599480887`: @Composable (RowScope.() -> Unit) =
        { Text("上一頁") }

    internal val `lambda$57133024`: @Composable (RowScope.() -> Unit) =
        { Text("下一頁") }
}
