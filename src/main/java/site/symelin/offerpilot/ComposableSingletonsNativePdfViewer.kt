/*
 * Supplies fixed Compose content for the PDF viewer's controls: text labels for the preview,
 * reload, cancel and go-to-page actions, and icons for closing, zooming and page turning. Each
 * value is built once, when the object is first reached, and the same instance is then reused.
 * Values with a RowScope receiver can only fill slots that supply that receiver. The plain ones
 * fill slots that take a receiver-less composable.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource

/**
 * Holds each slot lambda as one shared instance, identified by the integer key given first, so
 * every use receives the same object. None of the blocks capture outside values, so one instance
 * fits every caller.
 */
// Named apart from the ComposableSingletons$NativePdfViewerKt class the compiler makes for NativePdfViewer.kt.
object NativePdfViewerSingletons {
    /**
     * Passing false marks the lambda as untracked, which fits because its body reads no state. The
     * cast gives back the RowScope-receiver function type, which the returned lambda object does
     * not declare.
     */
    internal val fullScreenPreviewLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1137848703,
            false,
            @Composable { _: RowScope ->
                    Text("全螢幕預覽 PDF")
            }) as @Composable (RowScope.() -> Unit)

    /**
     * This icon uses the same back-arrow drawable as previousPageIcon, so only the content
     * description tells the two apart for accessibility.
     */
    internal val closePreviewIcon: @Composable (() -> Unit) = composableLambdaInstance(-1029306686, false, @Composable {
        Icon(painter = painterResource(
                R.drawable.ic_arrow_back),
                contentDescription = localizedCopy("關閉 PDF 預覽"))
    }) as @Composable (() -> Unit)

    /**
     * The zoom pair differs only in drawable and description, and both descriptions go through
     * localizedCopy like the close icon.
     */
    internal val zoomOutIcon: @Composable (() -> Unit) = composableLambdaInstance(198652331, false, @Composable {
        Icon(painter = painterResource(
                R.drawable.ic_minus),
                contentDescription = localizedCopy("縮小 PDF"))
    }) as @Composable (() -> Unit)

    internal val zoomInIcon: @Composable (() -> Unit) = composableLambdaInstance(-273345078, false, @Composable {
        Icon(painter = painterResource(
                R.drawable.ic_plus),
                contentDescription = localizedCopy("放大 PDF"))
    }) as @Composable (() -> Unit)

    internal val reloadLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(202268522,
            false,
            @Composable { _: RowScope ->
                    Text("重新載入")
            }) as @Composable (RowScope.() -> Unit)

    internal val previousPageIcon: @Composable (() -> Unit) = composableLambdaInstance(-364538840, false, @Composable {
        Icon(painter = painterResource(
                R.drawable.ic_arrow_back),
                contentDescription = "上一頁")
    }) as @Composable (() -> Unit)

    /**
     * This icon is the forward counterpart of previousPageIcon, with its own drawable and a
     * literal description.
     */
    internal val nextPageIcon: @Composable (() -> Unit) = composableLambdaInstance(-1337045231, false, @Composable {
        Icon(painter = painterResource(
                R.drawable.ic_arrow_forward),
                contentDescription = "下一頁")
    }) as @Composable (() -> Unit)

    internal val cancelLabel: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1426636488,
            false,
            @Composable { _: RowScope ->
                    Text("取消")
            }) as @Composable (RowScope.() -> Unit)

    /**
     * This label alone in the object has no RowScope receiver, so it fits a plain composable slot
     * and not a row-content slot.
     */
    internal val goToPageLabel: @Composable (() -> Unit) = composableLambdaInstance(-14522353, false, @Composable {
                Text("前往頁面")
    }) as @Composable (() -> Unit)
}
