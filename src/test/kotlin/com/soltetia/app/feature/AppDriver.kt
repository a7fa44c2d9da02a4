/*
 * Base for the Robolectric tests that run the whole app. It starts the host once per class and its
 * process before each test, launches MainActivity through an ActivityController, and tears the
 * activity down afterwards. Tests find text and press controls by walking the Compose semantics
 * nodes of the activity window and any shown dialog. After each action the main looper runs a
 * short slice so the UI settles. The wait helpers poll with real sleeps plus looper slices. Small
 * accessors read repository state through runBlocking.
 */
package com.soltetia.app.feature

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.MainActivity
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.host.Host
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The app as the host starts it (API stand-in, startup provider), for every test class that runs
 * it. Drives MainActivity through its semantics tree rather than a compose test rule: the rule runs
 * screen coroutines on a test dispatcher that resumes them on Room's threads, so a navigation
 * after a save would leave the main thread. Here they run on the main looper, as on a device.
 * Compose keeps its main-thread dispatcher for the whole JVM, so each class holds one activity
 * test (surefire forks a JVM per class).
 */
abstract class AppDriver {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startHost() {
            Host.start()
        }
    }

    /**
     * These are getters, so each test resolves the Application Robolectric made for it and that
     * application's container.
     */
    protected val app get() = ApplicationProvider.getApplicationContext<SoltetiaApp>()
    protected val repo get() = app.container.repository
    protected var controller: ActivityController<MainActivity>? = null

    @Before
    fun startProcess() {
        Host.startProcess()
    }

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy; a test that never launched leaves
        // controller null, so nothing runs.
        controller?.pause()?.stop()?.destroy()
    }

    protected fun launch(intent: Intent? = null) {
        // setup() takes the activity through create, start and resume; a given intent becomes its
        // launch intent.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Home with one habit: 5 of 20 pages today, 12 two days back. */
    protected fun seedHome(): String = runBlocking {
        repo.ensureAppState()
        val today = app.container.timeProvider.todayLocalDate()
        val id = repo.createHabit("Learn more", "Read", IntensityType.QUANTITY, 20, "pages", FrequencyType.DAILY, 127)
        repo.logDailyIntensity(id, today, 5, UnlockSource.LIVE)
        // The day two back is logged as PRO_EDIT, today's 5 pages as LIVE.
        repo.logDailyIntensity(id, today.minusDays(2), 12, UnlockSource.PRO_EDIT)
        repo.markOnboardingCompleted()
        id
    }

    // ── Semantics-tree driving ───────────────────────────────────────────────
    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes the activity's decor view plus the decor view of every showing dialog, finds the
     * Compose roots under each and lists their unmerged nodes. Text inside buttons and dialogs
     * therefore sits on its own node, and dialog nodes come after the activity's.
     */
    protected fun nodes(): List<SemanticsNode> {
        val windows = listOf(controller!!.get().window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return windows.flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /**
     * Both plain text and an editable field's current text count as a node's text.
     */
    protected fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    protected fun has(text: String) = nodes().any { text in it.texts() }

    /** The nearest clickable node around the text. */
    protected fun clickable(text: String): SemanticsNode {
        // first() throws when no node shows the text; otherwise the climb stops at the node itself
        // or its nearest ancestor with OnClick.
        var node: SemanticsNode? = nodes().first { text in it.texts() }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node ?: error("nothing clickable around '$text'")
    }

    protected fun click(node: SemanticsNode) {
        // Invokes the click action directly, then idles so the effects run on the main looper.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    protected fun click(text: String) = click(clickable(text))

    /**
     * Enabled means the clickable node around the text lacks the Disabled property.
     */
    protected fun enabled(text: String) = SemanticsProperties.Disabled !in clickable(text).config

    // Unclipped positions: a field scrolled out of view has empty bounds.
    protected fun fields() = nodes().filter { SemanticsActions.SetText in it.config }.sortedBy { it.positionInRoot.y }

    protected fun type(index: Int, text: String) {
        fields()[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Each call advances the paused main looper, and with it the system clock, by 50 ms, running
     * whatever falls due.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    protected fun waitUntil(what: String, condition: () -> Boolean) {
        // Up to 1500 rounds of a 10 ms real sleep and a 50 ms looper slice. Work on other threads
        // gets real time, and main-thread work gets looper time.
        repeat(1500) {
            if (condition()) return
            Thread.sleep(10)
            idle()
        }
        throw AssertionError("timed out waiting for $what")
    }

    protected fun waitForText(text: String) = waitUntil(text) { has(text) }

    protected fun str(id: Int) = app.getString(id)

    /**
     * The non-null assertion requires the app state row to exist.
     */
    protected fun state(): LocalAppState = runBlocking { repo.observeAppState().first()!! }

    protected fun activeHabits() = runBlocking { repo.observeActiveHabits().first() }

}
