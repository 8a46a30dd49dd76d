/*
 * Shows a report's PDF inside the app, either as a one-page preview card or as a full-screen
 * dialog with paging, pinch zoom and pan. Both screens call rememberPdfPreview, which opens the
 * report bytes with Android's PdfRenderer on the IO dispatcher and renders whichever page the
 * caller's lambda returns into a PdfPreview made of snapshot state. Reading that state makes the
 * screen recompose as pages arrive or loading fails. The full-screen dialog keeps a PdfTransform
 * for each page, and the toolbar buttons, touch gestures and accessibility actions all replace it.
 * PdfPageViewport clamps that transform against the fitted page size before drawing.
 */
package site.symelin.offerpilot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
/**
 * Upper bound for PdfTransform zoom, as a multiple of the page size that fits the viewport;
 * buttons, gestures and zoomTo all stop here.
 */
private const val MaximumPdfZoom = 4f
/**
 * Factor for one zoom button press: from 1 the steps go 1.5, 2.25, 3.375, then 4 once the next
 * value, 5.06, is clamped to MaximumPdfZoom.
 */
private const val PdfZoomStep = 1.5f

/**
 * Inline card that shows one page at 1200 px wide with previous and next arrows; its page index
 * and viewer flag reset when a different report is passed. retry stays 0 here, so a failed load
 * shows the fallback card and is tried again only when the report changes.
 */
@Composable
fun NativePdfPages(report: NativeAnalysisReport) {
    val selectedPage = remember(report) { mutableIntStateOf(0) }
    val pickerVisible = remember(report) { mutableStateOf(false) }
    val preview =
        rememberPdfPreview(report = report, width = 1_200, retry = 0) {
            selectedPage.intValue
        }
    // Loading keeps the previous bitmap in preview.page until the new page finishes, so a page
    // whose index differs from the selection counts as not yet loaded and the spinner shows
    // instead.
    val rendered = preview.page.takeIf { it?.index == selectedPage.intValue }
    if (rendered != null) {
        WorkspaceCard {
            PdfPageNavigation(
                page = selectedPage.intValue,
                count = preview.count,
                onPage = { selectedPage.intValue = it },
            ) {
                Text(
                    "第 ${selectedPage.intValue + 1}／${preview.count} 頁",
                    textAlign = TextAlign.Center,
                )
            }
            // The bitmap is wrapped again only when a new one arrives, not on every recomposition.
            val image = remember(rendered.bitmap) { rendered.bitmap.asImageBitmap() }
            // Height follows the bitmap's own proportions, so a 1200 x 1698 render fills the width
            // and is about 1.415 times as tall.
            Image(
                bitmap = image,
                contentDescription = localizedCopy("報告第 ${selectedPage.intValue + 1} 頁"),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(
                            rendered.bitmap.width.toFloat() /
                                rendered.bitmap.height.toFloat(),
                        ),
            )
            // Sets the flag that opens the full-screen viewer below, starting at the page shown
            // here.
            OutlinedButton(
                onClick = { pickerVisible.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("跳至頁面")
            }
        }
    } else if (preview.failed) {
        NativeFactsCard(
            "這一頁暫未能顯示",
            listOf("仍可使用上方按鈕下載完整 PDF。"),
        )
    } else {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 130.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }

    // The viewer loads its own copy of the document at a larger width, and its page changes do not
    // flow back into selectedPage here.
    if (pickerVisible.value) {
        NativePdfViewer(
            report = report,
            initialPage = selectedPage.intValue,
            onClose = { pickerVisible.value = false },
        )
    }
}

/**
 * Full-screen, edge-to-edge dialog that renders pages at 1800 px wide, with zoom, paging and a
 * page list. initialPage seeds the saveable page index once; after that the index survives
 * configuration changes and changes only through the arrows and the page list.
 */
@Composable
fun NativePdfViewer(
    report: NativeAnalysisReport,
    initialPage: Int = 0,
    onClose: () -> Unit,
) {
    val selectedPage = rememberSaveable { mutableIntStateOf(initialPage) }
    // Bumping this counter restarts the LaunchedEffect inside rememberPdfPreview, which reopens
    // the document after a failure.
    val retry = remember(report) { mutableIntStateOf(0) }
    val preview =
        rememberPdfPreview(report = report, width = 1_800, retry = retry.intValue) {
            selectedPage.intValue
        }
    // Keeps the shown index inside 0..count-1; while count is still 0 the range collapses to 0..0,
    // so safePage is 0.
    val safePage = selectedPage.intValue.coerceIn(0, (preview.count - 1).coerceAtLeast(0))
    val rendered = preview.page.takeIf { it?.index == safePage }
    // Keyed on the page, so moving to another page starts again at zoom 1 with no offset.
    val transform = remember(safePage) { mutableStateOf(PdfTransform()) }
    val pickerVisible = remember { mutableStateOf(false) }
    // Outside taps do not dismiss the dialog, and it spans the whole screen and draws behind the
    // system bars; for that reason the column below pads itself with the safe-drawing insets.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        val view = LocalView.current
        val dark = isSystemInDarkTheme()
        // Runs after each successful composition. It looks up the dialog's own window and asks for
        // dark bar icons on a light theme and light icons on a dark one, so they stay readable
        // over the surface colour.
        SideEffect {
            val window = (view.parent as? DialogWindowProvider)?.window
            if (window != null) {
                WindowCompat
                    .getInsetsController(window, view)
                    .apply {
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
            }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = localizedCopy("關閉"),
                        )
                    }
                    Text(
                        text = "PDF 預覽",
                        modifier = Modifier.weight(1f).semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Zooms out about the viewport centre; 1.5 divided by the step is exactly 1,
                    // which zoomTo turns into the default transform with no offset.
                    IconButton(
                        onClick = {
                            transform.value =
                                transform.value.zoomTo(transform.value.zoom / PdfZoomStep)
                        },
                        enabled = rendered != null && transform.value.zoom > 1f,
                    ) {
                        Icon(
                            Icons.Default.Remove,
                            contentDescription = localizedCopy("縮小"),
                        )
                    }
                    // Zooms in about the centre; the button is enabled only while a page is shown
                    // and turns off once zoom reaches MaximumPdfZoom.
                    IconButton(
                        onClick = {
                            transform.value =
                                transform.value.zoomTo(transform.value.zoom * PdfZoomStep)
                        },
                        enabled = rendered != null && transform.value.zoom < MaximumPdfZoom,
                    ) {
                        Icon(Icons.Default.Add, contentDescription = localizedCopy("放大"))
                    }
                }
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    if (rendered != null) {
                        PdfPageViewport(page = rendered, state = transform)
                    } else if (preview.failed) {
                        Column(
                            modifier =
                                Modifier
                                    .verticalScroll(rememberScrollState())
                                    .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "暫時未能顯示 PDF",
                                textAlign = TextAlign.Center,
                            )
                            // Increments retry, which restarts loading from scratch.
                            TextButton(
                                onClick = { retry.intValue += 1 },
                            ) { Text("重試") }
                        }
                    } else {
                        CircularProgressIndicator()
                    }
                }
                // The arrows write the raw selectedPage; the loader clamps it again before
                // rendering.
                PdfPageNavigation(
                    page = safePage,
                    count = preview.count,
                    onPage = { selectedPage.intValue = it },
                ) {
                    // Tapping the indicator opens the page list; the button stays disabled until
                    // the page count is known.
                    TextButton(
                        onClick = { pickerVisible.value = true },
                        enabled = preview.count > 0,
                    ) {
                        Text(
                            if (preview.count > 0) {
                                "第 ${safePage + 1}／${preview.count} 頁"
                            } else {
                                "頁碼"
                            },
                            modifier =
                                Modifier.semantics {
                                    // Tells screen readers the new page number when it changes,
                                    // without interrupting current speech.
                                    liveRegion = LiveRegionMode.Polite
                                },
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // Picking a page selects it and closes the list, while the confirm button only closes the
        // list.
        if (pickerVisible.value) {
            PdfPagePicker(
                current = safePage,
                count = preview.count,
                onDismiss = { pickerVisible.value = false },
                onPage = {
                    selectedPage.intValue = it
                    pickerVisible.value = false
                },
            )
        }
    }
}

/**
 * Previous and next arrows around an indicator supplied by the caller. The arrows call onPage with
 * page minus or plus one and are disabled at the ends: with count 0 both are off, and on the last
 * page, where page + 1 equals count, the right arrow is off.
 */
@Composable
private fun PdfPageNavigation(
    page: Int,
    count: Int,
    onPage: (Int) -> Unit,
    indicator: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = { onPage(page - 1) },
            enabled = page > 0,
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowLeft,
                contentDescription = localizedCopy("上一頁"),
            )
        }
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            indicator()
        }
        IconButton(
            onClick = { onPage(page + 1) },
            enabled = page + 1 < count,
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = localizedCopy("下一頁"),
            )
        }
    }
}

/**
 * Dialog listing every page as a button. It first scrolls so the current page is the first visible
 * item, and marks that page bold and selected for accessibility. Choosing a page calls onPage; the
 * confirm button and outside dismissal call onDismiss and leave the page as it was.
 */
@Composable
private fun PdfPagePicker(
    current: Int,
    count: Int,
    onDismiss: () -> Unit,
    onPage: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("確定")
            }
        },
        title = { Text("跳至頁面") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 320.dp),
                state = rememberLazyListState(current),
            ) {
                items(count) { index ->
                    val selected = index == current
                    TextButton(
                        onClick = { onPage(index) },
                        modifier =
                            Modifier.fillMaxWidth().semantics {
                                this.selected = selected
                            },
                    ) {
                        Text(
                            "第 ${index + 1} 頁",
                            fontWeight =
                                if (selected) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.Normal
                                },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Draws one page fitted into the available space and applies the zoom and offset from state
 * through a graphics layer, so the layout size never changes while zooming. The stored transform
 * is clamped here for drawing and for the accessibility actions, and gestures write clamped
 * transforms back into state.
 */
@Composable
private fun PdfPageViewport(
    page: RenderedPdfPage,
    state: MutableState<PdfTransform>,
) {
    val image = remember(page.bitmap) { page.bitmap.asImageBitmap() }
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // Viewport size comes from the constraints in pixels, the same unit as the bitmap and the
        // offsets.
        val viewport =
            Size(
                width = constraints.maxWidth.toFloat(),
                height = constraints.maxHeight.toFloat(),
            )
        // Fit-inside scale: for an 1800 x 2547 bitmap in a 1080 x 1800 px viewport the ratios are
        // 0.6 and about 0.707, so 0.6 wins and the page is laid out at 1080 x about 1528.
        val fittedBase =
            minOf(
                viewport.width / image.width.toFloat(),
                viewport.height / image.height.toFloat(),
            )
        val contentSize =
            Size(
                width = image.width.toFloat() * fittedBase,
                height = image.height.toFloat() * fittedBase,
            )
        // Gesture centroids are measured from the top left; subtracting this centre makes them
        // relative to the graphics layer's default centre pivot, which is what PdfTransform
        // offsets use.
        val viewportCenter = Offset(viewport.width / 2f, viewport.height / 2f)
        // After a button zoom the stored value may hold an offset past the limits, so drawing and
        // the accessibility actions use this clamped copy.
        val transform = state.value.clamped(contentSize, viewport)
        val pageDescription = localizedCopy("報告第 ${page.index + 1} 頁")
        val zoomDescription = localizedCopy("縮放 ${(transform.zoom * 100).roundToInt()}%")
        // The order of these labels matches the index-to-delta mapping in the actions below.
        val viewCustomActionLabel =
            listOf("查看左方", "查看右方", "查看上方", "查看下方")
        // Read here because the semantics block is not composable, so the translator is captured
        // ahead of time for the action labels.
        val appCopy = LocalAppCopy.current
        // The gesture handler restarts whenever the page, fitted size or viewport changes, so it
        // never clamps against old sizes; the transform itself is read from state on each event.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    // Pinch to zoom around the gesture centre and drag to pan.
                    .pointerInput(page.index, contentSize, viewport, block = pageGestureHandler(state, contentSize, viewport, viewportCenter))
                    .semantics(mergeDescendants = false) {
                        contentDescription = pageDescription
                        stateDescription = zoomDescription
                        // Pan actions are offered only when zoomed in, because at zoom 1 clamping
                        // pins the offset to zero.
                        if (transform.zoom > 1f) {
                            // Each action moves by 60% of the viewport; a positive x offset shifts
                            // the content right, which brings its left part into view.
                            val panX = viewport.width * 0.6f
                            val panY = viewport.height * 0.6f
                            customActions =
                                buildList {
                                    viewCustomActionLabel.forEachIndexed { index, label ->
                                        val delta =
                                            when (index) {
                                                0 -> Offset(panX, 0f)
                                                1 -> Offset(-panX, 0f)
                                                2 -> Offset(0f, panY)
                                                else -> Offset(0f, -panY)
                                            }
                                        // The moved offset is clamped; if the result equals the
                                        // current transform, the page is already at that edge and
                                        // the action is left out.
                                        val next =
                                            transform
                                                .copy(offset = transform.offset + delta)
                                                .clamped(contentSize, viewport)
                                        if (next != transform) {
                                            add(
                                                CustomAccessibilityAction(
                                                    label = appCopy.translate(label),
                                                ) {
                                                    // Writes the precomputed transform and reports the
                                                    // action as handled.
                                                    state.value = next
                                                    true
                                                },
                                            )
                                        }
                                    }
                                }
                        }
                    },
            contentAlignment = Alignment.Center,
        ) {
            // Laid out at the fitted size; zoom and pan change only the drawn layer, and
            // clipToBounds above hides whatever spills past the viewport.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier =
                    Modifier
                        .size(
                            width = with(density) { contentSize.width.toDp() },
                            height = with(density) { contentSize.height.toDp() },
                        ).graphicsLayer {
                            scaleX = transform.zoom
                            scaleY = transform.zoom
                            translationX = transform.offset.x
                            translationY = transform.offset.y
                        },
            )
        }
    }
}

/**
 * Returns one PdfPreview per report and fills it from a coroutine. The coroutine opens the
 * document once on the IO dispatcher, records the page count, and then renders whatever page()
 * returns each time its snapshot reads change; collectLatest cancels an unfinished render when a
 * newer page is requested. The document stays open while the coroutine waits and closes when the
 * effect is cancelled, that is, when report, width or retry change or the caller leaves
 * composition.
 */
@Composable
private fun rememberPdfPreview(
    report: NativeAnalysisReport,
    width: Int,
    retry: Int,
    page: () -> Int,
): PdfPreview {
    // The application context outlives the dialog, and only its cache directory is used.
    val context = LocalContext.current.applicationContext
    val preview = remember(report) { PdfPreview() }
    val loadSelectedPage =
        remember(preview, context, report, page, width) {
            suspend {
                // Reset before each load so that a retry starts at the spinner rather than the
                // failure message.
                preview.failed = false
                preview.page = null
                try {
                    withContext(Dispatchers.IO) {
                        openReportPdf(context, report).use { document ->
                            preview.count = document.pageCount
                            // Re-render whenever the requested page changes.
                            snapshotFlow { page() }.collectLatest { requested ->
                                val index =
                                    requested.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))
                                // Requests past the end render the last page and requests below 0
                                // render the first; for example, 7 in a 5-page document renders
                                // index 4.
                                preview.page =
                                    RenderedPdfPage(index, renderReportPage(document, index, width))
                            }
                        }
                    }
                } catch (failure: CancellationException) {
                    // Cancellation caused by a new page, a retry or leaving the screen must
                    // propagate rather than show up as a failure.
                    throw failure
                } catch (failure: Exception) {
                    // Any other error, including an unreadable PDF, switches the screen to its
                    // failure state and ends this load until retry or the report changes.
                    preview.failed = true
                }
            }
        }
    // Only these keys restart loading; page changes are handled inside the running load.
    LaunchedEffect(report, width, retry) {
        loadSelectedPage()
    }
    return preview
}

/**
 * PdfRenderer needs a seekable file descriptor, so the bytes are copied into a temporary cache
 * file that is opened read-only. The file is deleted in finally whether or not opening succeeds;
 * on Linux an open descriptor keeps an unlinked file readable, so the renderer keeps working. On
 * success the renderer owns the descriptor and closes it when the renderer is closed.
 */
private fun openReportPdf(
    context: Context,
    report: NativeAnalysisReport,
): PdfRenderer {
    val file =
        File.createTempFile("offerpilot-preview-", ".pdf", context.cacheDir)
    return try {
        file.writeBytes(report.bytes)
        val descriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            PdfRenderer(descriptor)
        } catch (failure: Exception) {
            // The renderer never took ownership, so the descriptor is closed here before the error
            // is rethrown.
            descriptor.close()
            throw failure
        }
    } finally {
        file.delete()
    }
}

/**
 * Renders one page to a white ARGB bitmap desiredWidth pixels wide, narrowing it if the height
 * would pass 2600. A 595 x 842 point page has a ratio of about 1.415, and 2600 / 1.415 is about
 * 1837, so a desiredWidth of 1800 stays and the height becomes about 2547. A 600 x 6000 page,
 * ratio 10, is capped at 260 x 2600.
 */
private fun renderReportPage(
    document: PdfRenderer,
    pageIndex: Int,
    desiredWidth: Int,
): Bitmap =
    document.openPage(pageIndex).use { page ->
        if (page.width <= 0 || page.height <= 0) {
            // A zero or negative size would break the ratio below, so the load fails here instead.
            throw IOException("Invalid report page dimensions")
        }
        val aspectRatio = page.height.toDouble() / page.width.toDouble()
        val width =
            max(
                1,
                min(desiredWidth, (2600 / aspectRatio).roundToInt()),
            )
        // Rounding can push the height one pixel past 2600, hence the clamp; 1 is the smallest
        // side a bitmap may have.
        val height = (width * aspectRatio).roundToInt().coerceIn(1, 2600)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // PdfRenderer draws only the page content, so without this fill any unpainted area would
        // stay transparent.
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bitmap
    }

/**
 * Snapshot state shared by the loader coroutine and the composables: page is null while a render
 * is pending, count is 0 until the document opens, and failed is set on any load error.
 */
private class PdfPreview {
    var page by mutableStateOf<RenderedPdfPage?>(null)
    var count by mutableIntStateOf(0)
    var failed by mutableStateOf(false)
}

/**
 * Zoom as a multiple of the fitted page size, plus the pixel offset of the scaled page's centre
 * from the viewport centre.
 */
private data class PdfTransform(
    val zoom: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    /**
     * Scales about anchor, given relative to the viewport centre, so the content point under it
     * stays put, then adds pan. Going from zoom 1 to 2 at anchor x 100 with offset 0 gives 100 +
     * (0 - 100) * 2 = -100: the point 100 px right of centre would be drawn at 200 and is pulled
     * back to 100. Reaching zoom 1 drops any offset.
     */
    fun zoomTo(
        requested: Float,
        anchor: Offset = Offset.Zero,
        pan: Offset = Offset.Zero,
    ): PdfTransform {
        val next = requested.coerceIn(1f, MaximumPdfZoom)
        if (next == 1f) return PdfTransform()
        return PdfTransform(
            zoom = next,
            offset = anchor + (offset - anchor) * (next / zoom) + pan,
        )
    }

    /**
     * Limits the offset so the scaled page never shows a gap at an edge it overflows; on an axis
     * that fits, the limit is 0 and the page stays centred. A 1080 px wide page at zoom 2 in a
     * 1080 px viewport may shift (2160 - 1080) / 2 = 540 px either way.
     */
    fun clamped(page: Size, viewport: Size): PdfTransform {
        val maxX = ((page.width * zoom - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((page.height * zoom - viewport.height) / 2f).coerceAtLeast(0f)
        return copy(
            offset = Offset(
                offset.x.coerceIn(-maxX, maxX),
                offset.y.coerceIn(-maxY, maxY),
            ),
        )
    }
}

/**
 * Pairs a bitmap with the page it came from, so screens can tell an old render from the selected
 * page.
 */
private data class RenderedPdfPage(val index: Int, val bitmap: Bitmap)

/**
 * Works like the loader in rememberPdfPreview, but treats a document with no pages as an error,
 * writes preview state on the main dispatcher, and catches render errors per page. A failed page
 * sets failed while the document stays open, and the next requested page clears the flag and tries
 * again.
 */
private suspend fun loadPdfPreview(
    context: Context?,
    report: NativeAnalysisReport,
    preview: PdfPreview,
    page: () -> Int,
    width: Int,
) {
    openReportPdf(context!!, report).use { renderer ->
        val pages = renderer.pageCount
        if (pages <= 0) throw IOException("Empty report PDF")
        withContext(Dispatchers.Main) { preview.count = pages }
        // The clamp sits inside the flow, and snapshotFlow emits only changed values, so
        // out-of-range requests that map to the same index cause no new render.
        snapshotFlow { page().coerceIn(0, pages - 1) }
            .collectLatest { index ->
                withContext(Dispatchers.Main) {
                    preview.failed = false
                    preview.page = null
                }
                try {
                    val rendered = RenderedPdfPage(
                        index,
                        renderReportPage(renderer, index, width),
                    )
                    withContext(Dispatchers.Main) { preview.page = rendered }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    withContext(Dispatchers.Main) { preview.failed = true }
                }
            }
    }
}

/**
 * Pinch and drag handler for the viewport. On each event it first clamps the current state, so an
 * offset a button zoom left past the limits does not carry into the gesture. It then zooms about
 * the finger centroid and adds the drag before clamping again. panZoomLock false lets pan and zoom
 * apply together in one gesture, and rotation is ignored.
 */
private fun pageGestureHandler(
    transform: MutableState<PdfTransform>,
    pageSize: Size,
    viewport: Size,
    center: Offset,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
        val current = transform.value.clamped(pageSize, viewport)
        transform.value = current.zoomTo(
            current.zoom * zoom,
            centroid - center,
            pan,
        ).clamped(pageSize, viewport)
    }
}
