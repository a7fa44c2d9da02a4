/*
 * Drives the app end to end under Robolectric in two scenarios that share AppDriver's helpers: a
 * first run through onboarding into home, and the rewarded-ad gate in front of the habit editor.
 * Each test launches MainActivity and clicks Compose nodes by their string-resource text. It then
 * checks both the screen text and the state read back through the repository, so the UI and what
 * is stored must agree. The steps in a test depend on each other: later checks use the habit, logs
 * and unlocks that earlier steps created.
 */
package com.soltetia.app.feature

import android.Manifest
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.UnlockSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 2, 3 and 8: first-run onboarding, then home's week strip, progress and past-day unlock. */
@RunWith(RobolectricTestRunner::class)
class OnboardingHomeTest : AppDriver() {
    @Test
    fun firstRunOnboardingCreatesTheHabitAndHomeUnlocksAPastDayByAd() {
        launch()
        waitForText(str(R.string.onboarding_step1_title))
        // Theme choice is stored (and so applied by MainActivity's theme) straight away.
        click(str(R.string.theme_modern_noir))
        // The check polls instead of asserting once, because the stored theme is written after the
        // click returns.
        waitUntil("theme") { state().themeStyle == AppThemeStyle.MODERN_NOIR }
        click(str(R.string.onboarding_continue))

        // The goal step can't be left until it is filled; a preset fills all of it.
        waitForText(str(R.string.onboarding_step2_title))
        assertFalse(enabled(str(R.string.onboarding_continue)))
        click(str(R.string.onboarding_preset_2_desire))
        assertTrue(has(str(R.string.onboarding_preset_2_habit)))
        // The preset's target and unit appear as separate texts here. The next step joins them
        // into the preview line "20 pages".
        assertTrue(has("20"))
        assertTrue(has("pages"))
        assertTrue(enabled(str(R.string.onboarding_continue)))
        click(str(R.string.onboarding_continue))

        // Preview and reminder: the switch (permission held) reveals the time picker.
        waitForText(str(R.string.onboarding_step3_title))
        assertTrue(has("20 pages"))
        // The grant must come before the toggle click. With the permission held, the switch turns
        // on and shows a time row that starts at 08:00.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The switch is picked by its toggleable semantics rather than by text: it is the first
        // node that has that state.
        click(nodes().first { SemanticsProperties.ToggleableState in it.config })
        click("${str(R.string.reminder_time_label)}: 08:00")
        // Robolectric records the last dialog shown, so the cast gives access to the platform time
        // picker's API.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        // A positive click reports 07:30 to the app's listener, just as pressing OK would. The
        // dismiss call then closes the dialog.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        picker.dismiss()
        waitForText("${str(R.string.reminder_time_label)}: 07:30")

        click(str(R.string.onboarding_finish_cta))
        // Finishing lands on home with the new habit at zero of its 20-page target.
        waitForText("0 / 20 pages")
        assertTrue(has(str(R.string.onboarding_preset_2_habit)))
        // Using single() also proves that onboarding created exactly one habit.
        val habit = activeHabits().single()
        // The preset stores this desire apart from the habit title checked on screen above.
        assertEquals("Learn more", habit.desire)
        assertEquals(IntensityType.QUANTITY, habit.intensityType)
        assertEquals(20, habit.targetIntensity)
        assertEquals(true, habit.reminderEnabled)
        assertEquals(7, habit.reminderHour)
        assertEquals(30, habit.reminderMinute)
        assertTrue(state().onboardingCompleted)

        // Home: the seven-day strip and the selected day's progress, which follows new logs.
        val today = app.container.timeProvider.todayLocalDate()
        // The logs go straight into the repository, bypassing the UI. Home must pick them up by
        // observing the stored data.
        runBlocking {
            // The 5 logged for today drives the selected day's progress. The 12 logged two days
            // back is what appears once that past day is unlocked.
            repo.logDailyIntensity(habit.id, today, 5, UnlockSource.LIVE)
            repo.logDailyIntensity(habit.id, today.minusDays(2), 12, UnlockSource.PRO_EDIT)
        }
        waitForText("5 / 20 pages")
        (0L..6L).forEach { back -> assertTrue(has(today.minusDays(back).dayOfMonth.toString())) }
        // Two days back is inside the strip but before today, so clicking it opens the week gate
        // instead of selecting the day.
        val pastDay = today.minusDays(2).dayOfMonth.toString()

        // Cancelling the gate keeps today and grants nothing.
        click(pastDay)
        waitForText(str(R.string.ad_gate_week_title))
        click(str(R.string.action_cancel))
        waitUntil("gate closed") { !has(str(R.string.ad_gate_week_title)) }
        assertTrue(has("5 / 20 pages"))
        // Zero means no unlock has been granted at all.
        assertEquals(0L, state().weekEditUnlockedUntilMs)

        // Watching the ad unlocks the week for 15 minutes and selects the day.
        click(pastDay)
        waitForText(str(R.string.watch_rewarded_video))
        // The time is taken before the click so the stored expiry can be bounded on both sides.
        val before = System.currentTimeMillis()
        click(str(R.string.watch_rewarded_video))
        waitForText("12 / 20 pages")
        val until = state().weekEditUnlockedUntilMs
        // The expiry must lie between the click time plus the duration and the current time plus
        // the duration. For a 15-minute duration of 900000 ms and a click at t, that range is
        // [t+900000, now+900000].
        assertTrue(until >= before + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS)
        assertTrue(until <= System.currentTimeMillis() + MonetizationPolicy.WEEK_UNLOCK_DURATION_MS)
    }
}

/** Jobs 4 and 5: the FAB's rewarded-ad gate, the editor creating a habit, editing from the detail. */
@RunWith(RobolectricTestRunner::class)
class HabitEditorTest : AppDriver() {
    @Test
    fun fabAdGateLetsTheEditorCreateAHabitAndTheDetailEditsOne() {
        // seedHome returns the seeded habit's id, which is kept to find the habit again after the
        // edit. Its card reads 5 / 20 pages.
        val id = seedHome()
        launch()
        waitForText("5 / 20 pages")
        click("Novo hábito")
        waitForText(str(R.string.ad_gate_extra_habit_title))
        click(str(R.string.watch_rewarded_video))
        waitForText(str(R.string.editor_title_new))
        // The credit is granted as soon as the ad is watched, before anything is saved.
        assertEquals(1, state().extraHabitCredits)

        val save = str(R.string.save_habit)
        // Filling field 0 alone leaves Save disabled. Field 1, which becomes the title, is also
        // required.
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
        // Field 2 holds the target amount. The unit is not touched, which is why it stays "pages".
        type(2, "25")
        click(save)

        // The check polls the repository because the save finishes after the click returns.
        waitUntil("saved") { activeHabits().single { it.id == id }.title == "Read aloud" }
        val habit = activeHabits().single { it.id == id }
        assertEquals(25, habit.targetIntensity)
        assertEquals("pages", habit.intensityUnit)
    }
}
