package com.soltetia.app.feature

import android.Manifest
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.core.database.SoltetiaDatabase
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.host.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@OptIn(ExperimentalTestApi::class)
/** Jobs 1-5 and 8: onboarding, home, create (through the ad gate), past-day unlock, edit. */
@RunWith(RobolectricTestRunner::class)
class OnboardingHomeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startHost() {
            Host.start()
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<SoltetiaApp>()
    private val repo get() = app.container.repository
    private var seededHabitId = ""

    // Every test but the first-run one starts on home with one habit: 5 pages today, 12 two days back.
    private val seed = object : TestWatcher() {
        override fun starting(description: Description) {
            if (description.methodName.startsWith("firstRun")) return
            runBlocking {
                repo.ensureAppState()
                val today = app.container.timeProvider.todayLocalDate()
                seededHabitId = repo.createHabit(
                    "Learn more", "Read", IntensityType.QUANTITY, 20, "pages", FrequencyType.DAILY, 127,
                )
                repo.logDailyIntensity(seededHabitId, today, 5, UnlockSource.LIVE)
                repo.logDailyIntensity(seededHabitId, today.minusDays(2), 12, UnlockSource.PRO_EDIT)
                repo.markOnboardingCompleted()
            }
        }
    }

    // A standard test dispatcher runs screen coroutines on the test (main) thread, as the app's
    // main dispatcher does; the default unconfined one resumes them on Room's threads.
    private val composeRule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(composeRule)

    @After
    fun dropDatabaseSingleton() {
        // The database is a process-wide singleton; the next test's app must open its own file.
        SoltetiaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun str(id: Int) = app.getString(id)

    private fun waitForText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun state(): LocalAppState = runBlocking { repo.observeAppState().first()!! }

    private fun waitForState(condition: (LocalAppState) -> Boolean) = composeRule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition(state())
    }

    private fun activeHabits() = runBlocking { repo.observeActiveHabits().first() }

    @Test
    fun firstRunWalksOnboardingAndFinishCreatesTheHabit() {
        waitForText(str(R.string.onboarding_step1_title))
        // Theme choice is stored (and so applied by MainActivity's theme) straight away.
        composeRule.onNodeWithText(str(R.string.theme_modern_noir)).performClick()
        waitForState { it.themeStyle == AppThemeStyle.MODERN_NOIR }
        composeRule.onNodeWithText(str(R.string.onboarding_continue)).performClick()

        // The goal step can't be left until it is filled; a preset fills all of it.
        waitForText(str(R.string.onboarding_step2_title))
        composeRule.onNodeWithText(str(R.string.onboarding_continue)).assertIsNotEnabled()
        composeRule.onNodeWithText(str(R.string.onboarding_preset_2_desire)).performClick()
        composeRule.onNodeWithText(str(R.string.onboarding_preset_2_habit)).assertExists()
        composeRule.onNodeWithText("20").assertExists()
        composeRule.onNodeWithText("pages").assertExists()
        composeRule.onNodeWithText(str(R.string.onboarding_continue)).assertIsEnabled().performClick()

        // Preview and reminder: the switch (permission held) reveals the time picker.
        waitForText(str(R.string.onboarding_step3_title))
        composeRule.onNodeWithText("20 pages").assertExists()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        composeRule.onNode(isToggleable()).performScrollTo().performClick()
        composeRule.onNodeWithText("${str(R.string.reminder_time_label)}: 08:00").performScrollTo().performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        waitForText("${str(R.string.reminder_time_label)}: 07:30")

        composeRule.onNodeWithText(str(R.string.onboarding_finish_cta)).performClick()
        waitForText("0 / 20 pages")
        composeRule.onNodeWithText(str(R.string.onboarding_preset_2_habit)).assertExists()
        val habit = activeHabits().single()
        assertEquals("Learn more", habit.desire)
        assertEquals(IntensityType.QUANTITY, habit.intensityType)
        assertEquals(20, habit.targetIntensity)
        assertEquals(true, habit.reminderEnabled)
        assertEquals(7, habit.reminderHour)
        assertEquals(30, habit.reminderMinute)
        assertTrue(state().onboardingCompleted)
    }

    @Test
    fun homeShowsWeekStripAndPastDayUnlocksThroughAnAd() {
        waitForText("5 / 20 pages")
        val today = app.container.timeProvider.todayLocalDate()
        (0L..6L).forEach { back ->
            val day = today.minusDays(back).dayOfMonth.toString()
            assertTrue(composeRule.onAllNodes(hasText(day) and hasClickAction()).fetchSemanticsNodes().isNotEmpty())
        }
        val pastChip = hasText(today.minusDays(2).dayOfMonth.toString()) and hasClickAction()

        // Cancelling the gate keeps today and grants nothing.
        composeRule.onAllNodes(pastChip).onFirst().performClick()
        waitForText(str(R.string.ad_gate_week_title))
        composeRule.onNodeWithText(str(R.string.action_cancel)).performClick()
        composeRule.onNodeWithText("5 / 20 pages").assertExists()
        assertEquals(0L, state().weekEditUnlockedUntilMs)

        // Watching the ad unlocks the week for 15 minutes and selects the day.
        composeRule.onAllNodes(pastChip).onFirst().performClick()
        waitForText(str(R.string.watch_rewarded_video))
        val before = System.currentTimeMillis()
        composeRule.onNodeWithText(str(R.string.watch_rewarded_video)).performClick()
        waitForText("12 / 20 pages")
        val until = state().weekEditUnlockedUntilMs
        assertTrue(until >= before + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS)
        assertTrue(until <= System.currentTimeMillis() + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS)
    }

    @Test
    fun fabGoesThroughTheAdGateAndTheEditorSavesANewHabit() {
        waitForText("5 / 20 pages")
        composeRule.onNodeWithText("Novo hábito", useUnmergedTree = true).performClick()
        waitForText(str(R.string.ad_gate_extra_habit_title))
        composeRule.onNodeWithText(str(R.string.watch_rewarded_video)).performClick()
        waitForText(str(R.string.editor_title_new))
        assertEquals(1, state().extraHabitCredits)

        val save = composeRule.onNodeWithText(str(R.string.save_habit))
        val fields = composeRule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Sleep better")
        save.assertIsNotEnabled()
        fields[1].performTextInput("Stretch")
        save.assertIsEnabled().performScrollTo().performClick()

        // Back on home with the new card.
        waitForText("0 / 120 min")
        val created = activeHabits().single { it.title == "Stretch" }
        // The editor's default: 120 minutes, stored in seconds.
        assertEquals(IntensityType.TIME, created.intensityType)
        assertEquals(120 * 60, created.targetIntensity)
        // Saving spent the credit the ad granted.
        assertEquals(0, state().extraHabitCredits)
    }

    @Test
    fun editingAHabitFromItsDetailChangesIt() {
        waitForText("5 / 20 pages")
        composeRule.onNodeWithText("Read").performClick()
        val edit = str(R.string.action_edit)
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(hasText(edit) or hasContentDescription(edit)).fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.onAllNodes(hasText(edit) or hasContentDescription(edit)).onFirst().performClick()
        waitForText(str(R.string.editor_title_edit))
        // The form fills from the stored habit once it arrives.
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(hasSetTextAction() and hasText("Read")).fetchSemanticsNodes().isNotEmpty()
        }
        val fields = composeRule.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement("Read aloud")
        fields[2].performTextReplacement("25")
        composeRule.onNodeWithText(str(R.string.save_habit)).performScrollTo().performClick()

        composeRule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            activeHabits().single().title == "Read aloud"
        }
        val habit = activeHabits().single()
        assertEquals(seededHabitId, habit.id)
        assertEquals(25, habit.targetIntensity)
        assertEquals("pages", habit.intensityUnit)
    }
}
