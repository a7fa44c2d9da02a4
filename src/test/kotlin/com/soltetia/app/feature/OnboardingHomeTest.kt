package com.soltetia.app.feature

import android.Manifest
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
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
import com.soltetia.app.R
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.host.Host
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Drives MainActivity through its semantics tree rather than a compose test rule: the rule runs
 * screen coroutines on a test dispatcher that resumes them on Room's threads, so a navigation
 * after a save would leave the main thread. Here they run on the main looper, as on a device.
 * Compose keeps its main-thread dispatcher for the whole JVM, so each class holds one test
 * (surefire forks a JVM per class).
 */
abstract class AppDriver {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startHost() {
            Host.start()
        }
    }

    protected val app get() = ApplicationProvider.getApplicationContext<SoltetiaApp>()
    protected val repo get() = app.container.repository
    protected var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    protected fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Home with one habit: 5 of 20 pages today, 12 two days back. */
    protected fun seedHome(): String = runBlocking {
        repo.ensureAppState()
        val today = app.container.timeProvider.todayLocalDate()
        val id = repo.createHabit("Learn more", "Read", IntensityType.QUANTITY, 20, "pages", FrequencyType.DAILY, 127)
        repo.logDailyIntensity(id, today, 5, UnlockSource.LIVE)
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

    protected fun nodes(): List<SemanticsNode> {
        val windows = listOf(controller!!.get().window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return windows.flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    protected fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    protected fun has(text: String) = nodes().any { text in it.texts() }

    /** The nearest clickable node around the text. */
    protected fun clickable(text: String): SemanticsNode {
        var node: SemanticsNode? = nodes().first { text in it.texts() }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node ?: error("nothing clickable around '$text'")
    }

    protected fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    protected fun click(text: String) = click(clickable(text))

    protected fun enabled(text: String) = SemanticsProperties.Disabled !in clickable(text).config

    // Unclipped positions: a field scrolled out of view has empty bounds.
    protected fun fields() = nodes().filter { SemanticsActions.SetText in it.config }.sortedBy { it.positionInRoot.y }

    protected fun type(index: Int, text: String) {
        fields()[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    protected fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(10)
            idle()
        }
        throw AssertionError("timed out waiting for $what")
    }

    protected fun waitForText(text: String) = waitUntil(text) { has(text) }

    protected fun str(id: Int) = app.getString(id)

    protected fun state(): LocalAppState = runBlocking { repo.observeAppState().first()!! }

    protected fun activeHabits() = runBlocking { repo.observeActiveHabits().first() }

}

/** Jobs 1, 2, 3 and 8: first-run onboarding, then home's week strip, progress and past-day unlock. */
@RunWith(RobolectricTestRunner::class)
class OnboardingHomeTest : AppDriver() {
    @Test
    fun firstRunOnboardingCreatesTheHabitAndHomeUnlocksAPastDayByAd() {
        launch()
        waitForText(str(R.string.onboarding_step1_title))
        // Theme choice is stored (and so applied by MainActivity's theme) straight away.
        click(str(R.string.theme_modern_noir))
        waitUntil("theme") { state().themeStyle == AppThemeStyle.MODERN_NOIR }
        click(str(R.string.onboarding_continue))

        // The goal step can't be left until it is filled; a preset fills all of it.
        waitForText(str(R.string.onboarding_step2_title))
        assertFalse(enabled(str(R.string.onboarding_continue)))
        click(str(R.string.onboarding_preset_2_desire))
        assertTrue(has(str(R.string.onboarding_preset_2_habit)))
        assertTrue(has("20"))
        assertTrue(has("pages"))
        assertTrue(enabled(str(R.string.onboarding_continue)))
        click(str(R.string.onboarding_continue))

        // Preview and reminder: the switch (permission held) reveals the time picker.
        waitForText(str(R.string.onboarding_step3_title))
        assertTrue(has("20 pages"))
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click(nodes().first { SemanticsProperties.ToggleableState in it.config })
        click("${str(R.string.reminder_time_label)}: 08:00")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        picker.dismiss()
        waitForText("${str(R.string.reminder_time_label)}: 07:30")

        click(str(R.string.onboarding_finish_cta))
        waitForText("0 / 20 pages")
        assertTrue(has(str(R.string.onboarding_preset_2_habit)))
        val habit = activeHabits().single()
        assertEquals("Learn more", habit.desire)
        assertEquals(IntensityType.QUANTITY, habit.intensityType)
        assertEquals(20, habit.targetIntensity)
        assertEquals(true, habit.reminderEnabled)
        assertEquals(7, habit.reminderHour)
        assertEquals(30, habit.reminderMinute)
        assertTrue(state().onboardingCompleted)

        // Home: the seven-day strip and the selected day's progress, which follows new logs.
        val today = app.container.timeProvider.todayLocalDate()
        runBlocking {
            repo.logDailyIntensity(habit.id, today, 5, UnlockSource.LIVE)
            repo.logDailyIntensity(habit.id, today.minusDays(2), 12, UnlockSource.PRO_EDIT)
        }
        waitForText("5 / 20 pages")
        (0L..6L).forEach { back -> assertTrue(has(today.minusDays(back).dayOfMonth.toString())) }
        val pastDay = today.minusDays(2).dayOfMonth.toString()

        // Cancelling the gate keeps today and grants nothing.
        click(pastDay)
        waitForText(str(R.string.ad_gate_week_title))
        click(str(R.string.action_cancel))
        waitUntil("gate closed") { !has(str(R.string.ad_gate_week_title)) }
        assertTrue(has("5 / 20 pages"))
        assertEquals(0L, state().weekEditUnlockedUntilMs)

        // Watching the ad unlocks the week for 15 minutes and selects the day.
        click(pastDay)
        waitForText(str(R.string.watch_rewarded_video))
        val before = System.currentTimeMillis()
        click(str(R.string.watch_rewarded_video))
        waitForText("12 / 20 pages")
        val until = state().weekEditUnlockedUntilMs
        assertTrue(until >= before + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS)
        assertTrue(until <= System.currentTimeMillis() + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS)
    }
}

/** Jobs 4 and 5: the FAB's rewarded-ad gate, the editor creating a habit, editing from the detail. */
@RunWith(RobolectricTestRunner::class)
class HabitEditorTest : AppDriver() {
    @Test
    fun fabAdGateLetsTheEditorCreateAHabitAndTheDetailEditsOne() {
        val id = seedHome()
        launch()
        waitForText("5 / 20 pages")
        click("Novo hábito")
        waitForText(str(R.string.ad_gate_extra_habit_title))
        click(str(R.string.watch_rewarded_video))
        waitForText(str(R.string.editor_title_new))
        assertEquals(1, state().extraHabitCredits)

        val save = str(R.string.save_habit)
        type(0, "Sleep better")
        assertFalse(enabled(save))
        type(1, "Stretch")
        assertTrue(enabled(save))
        click(save)

        // Back on home with the new card; the editor's default is 120 minutes, stored in seconds.
        waitForText("0 / 120 min")
        val created = activeHabits().single { it.title == "Stretch" }
        assertEquals(IntensityType.TIME, created.intensityType)
        assertEquals(120 * 60, created.targetIntensity)
        // Saving spent the credit the ad granted.
        assertEquals(0, state().extraHabitCredits)

        // Edit the seeded habit from its detail screen.
        click("Read")
        waitForText(str(R.string.action_edit))
        click(str(R.string.action_edit))
        waitForText(str(R.string.editor_title_edit))
        // The form fills from the stored habit once it arrives.
        waitUntil("form filled") { fields().size >= 3 && "Read" in fields()[1].texts() }
        type(1, "Read aloud")
        type(2, "25")
        click(save)

        waitUntil("saved") { activeHabits().single { it.id == id }.title == "Read aloud" }
        val habit = activeHabits().single { it.id == id }
        assertEquals(25, habit.targetIntensity)
        assertEquals("pages", habit.intensityUnit)
    }
}
