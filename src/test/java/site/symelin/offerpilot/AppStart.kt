package site.symelin.offerpilot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.symelin.offerpilot.stubs.StubAndroidKeyStore
import site.symelin.offerpilot.stubs.StubServer

/**
 * The start command (README): MainActivity under Robolectric with the stubs. It prints the text on
 * the screen and saves target/screens/00.png, then taps each text of -Dtaps (comma-separated) in
 * order, printing and saving after each. Not named *Test, so the suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.start()
        StubAndroidKeyStore.install()
        val taps = System.getProperty("taps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario, 0, "start")
            taps.forEachIndexed { index, text ->
                // A text on the screen first; otherwise an icon's description.
                val byText = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
                val node = if (byText) compose.onAllNodes(hasText(text))[0] else compose.onAllNodes(hasContentDescription(text))[0]
                node.performClick()
                show(scenario, index + 1, "tap $text")
            }
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, step: Int, title: String) {
        compose.waitForIdle()
        println("== $step: $title")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, "") }
        val file = File("target/screens/%02d.png".format(step))
        file.parentFile.mkdirs()
        scenario.onActivity { activity ->
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Every window in order, so a dialog is drawn (over its dim) on the activity.
            val windows = WindowManagerGlobal.getInstance()
            windows.viewRootNames.map(windows::getRootView).forEach { view ->
                val params = view.layoutParams as? WindowManager.LayoutParams
                if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                // Robolectric leaves a window at 0,0; place it by its gravity, as the window manager does.
                val at = Rect()
                Gravity.apply(params?.gravity ?: Gravity.NO_GRAVITY, view.width, view.height, Rect(0, 0, screen.width, screen.height), at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("-> ${file.absolutePath}")
    }

    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        val next = if (texts.isEmpty()) indent else "$indent  ".also { println(indent + texts.joinToString(" ")) }
        node.children.forEach { print(it, next) }
    }
}
