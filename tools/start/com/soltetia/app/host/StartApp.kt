/*
 * Builds the app on a fixed 360x640dp xhdpi screen and drives the main looper by hand until
 * Compose shows text. It then prints that text and renders the decor view into a bitmap, walking
 * the view tree to reach each Compose root's semantics.
 */
package com.soltetia.app.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.soltetia.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric hosts the app as a device would, creating SoltetiaApp and
 * launching MainActivity with the API stand-in running; prints the first screen's texts and writes
 * a PNG of it to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        /**
         * Runs once before any test in the class, so the host is up before MainActivity is built.
         */
        @BeforeClass @JvmStatic
        fun host() {
            println("API stand-in at " + Host.start())
        }
    }

    @Test
    fun start() {
        Host.startProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The start destination is known once the stored app state has loaded on its IO thread.
        var texts = emptyList<String>()
        // Stops at the first round that finds any text. Each round advances main-looper time by 50
        // ms and sleeps 10 ms of real time, so work on other threads can post back, capping the
        // wait at 1000 rounds.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts = texts(activity.window.decorView)
            if (texts.isNotEmpty()) break
            Thread.sleep(10)
        }
        // One more second of idling lets recompositions after the first text settle before the
        // texts are re-read and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Screen texts:")
        texts(activity.window.decorView).forEach { println("  $it") }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Under NATIVE graphics mode, drawing to this canvas fills the bitmap with real pixels.
        decor.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    /**
     * Texts come back in child order. Unmerged nodes keep each Text value separate.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
