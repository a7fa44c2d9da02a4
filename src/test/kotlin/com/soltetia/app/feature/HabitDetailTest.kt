/*
 * Runs the habit detail screen through the whole app. A shared driver seeds two habits and a week
 * unlock, launches MainActivity on home or straight on one habit's detail, and offers helpers to
 * navigate, read today's log and make the user Pro. Three test classes extend it, each with one
 * scenario: logging and archiving on the detail, the timer running in its foreground service, and
 * stats and freezes through the ad prompt or the Pro path. Each step is checked on screen and in
 * the Room rows the screen writes.
 */
package com.soltetia.app.feature

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.domain.DailyLogStatus
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.RewardedActionType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.feature.timer.HabitTimerForegroundService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/**
 * Jobs 5-7, 9-11 and 13 on the habit detail, one scenario per class (see AppDriver). Home holds
 * "Read" (20 pages, done on the three days before today) and "Meditate" (10 minutes); the week
 * unlock is granted so a past day opens without a prompt.
 */
abstract class HabitDetailDriver : AppDriver() {
    protected val db get() = app.container.database
    protected val today get() = repo.timeProvider.todayLocalDate()
    /**
     * Filled by start() with the ids of the seeded habits; empty until then.
     */
    protected var readId = ""
    protected var meditateId = ""

    /** Seeds home, then starts on it or, given a habit, on that habit's detail for today. */
    protected fun start(open: (() -> String)? = null) {
        runBlocking {
            repo.ensureAppState()
            // Read is logged at its full 20 on each of the three days before today, so today opens
            // with a streak of 3 and no log.
            readId = repo.createHabit("Learn more", "Read", IntensityType.QUANTITY, 20, "pages", FrequencyType.DAILY, 127)
            (1L..3L).forEach { repo.logDailyIntensity(readId, today.minusDays(it), 20, UnlockSource.PRO_EDIT) }
            meditateId = repo.createHabit("Calm", "Meditate", IntensityType.TIME, 600, "min", FrequencyType.DAILY, 127)
            repo.grantRewardedAdUnlock(RewardedActionType.UNLOCK_WEEK_LOGS)
            repo.markOnboardingCompleted()
        }
        // Given a habit, the launch intent carries its id as the open-habit extra and the detail
        // is awaited; without one, home shows.
        launch(open?.let { Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_HABIT_ID, it()) })
        if (open != null) waitForDetail()
    }

    protected fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Today's stored log for the habit, or null when there is none.
     */
    protected fun log(id: String) = runBlocking { db.dailyLogDao().getLog(id, today.toString()) }

    protected fun habit(id: String) = runBlocking { db.habitDao().getById(id)!! }

    /** The detail is up once its title shows and home's card ("Objetivo") is gone. */
    protected fun waitForDetail(title: String = str(R.string.detail_daily_achievement_title)) {
        waitUntil("detail") { has(title) && !has("Objetivo") }
        settle()
    }

    /** The gates read the screen's app state at click time; give its flow a moment to (re)emit. */
    protected fun settle() = repeat(10) {
        Thread.sleep(20)
        idle()
    }

    protected fun openDetail(title: String, dateTitle: String = str(R.string.detail_daily_achievement_title)) {
        waitForText(title)
        click(title)
        waitForDetail(dateTitle)
    }

    protected fun back() {
        // Goes back through the activity's back dispatcher, as a system back press would, then
        // idles.
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** The test's own call makes the user Pro. */
    protected fun makePro(freezes: Int = 0) {
        runBlocking {
            val state = db.appStateDao().getState()!!
            db.appStateDao().upsert(state.copy(isProCached = 1, proEntitlementUntilMs = null, proMonthlyFreezesRemaining = freezes))
        }
        // The write goes straight to the app state table; waiting for the observed flow to report
        // Pro, then settling, lets the screen's gates see it.
        waitUntil("pro") { state().isProCached }
        settle()
    }
}

@RunWith(RobolectricTestRunner::class)
class HabitDetailLogTest : HabitDetailDriver() {
    /**
     * Opens the manual edit dialog from the progress badge, fills its field and saves.
     */
    private fun enterManual(badge: String, value: String) {
        click(badge)
        waitForText(str(R.string.manual_edit_dialog_title))
        // The dialog's field is the last editable node, since nodes() lists dialog windows after
        // the activity's.
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(value))
        idle()
        click(str(R.string.detail_save_log))
    }

    @Test
    fun pastDayShowsItsProgressTodayLogsThroughTheFirstLogAdOnceAndArchiveLeavesHome() {
        start()
        // A past day (picked in the home strip) shows that day's stored progress.
        val pastDay = today.minusDays(2)
        waitForText("Meditate")
        // The home strip labels days by day of month; clicking one selects that day for the habit
        // cards.
        click(pastDay.dayOfMonth.toString())
        openDetail("Read", str(R.string.detail_daily_achievement_date_title, pastDay.toString()))
        // Two days back holds the 20 of 20 the driver logged.
        waitForText("20 / 20 pages")
        back()

        // Today: nothing yet; the streak counts the three days before.
        click(today.dayOfMonth.toString())
        openDetail("Read")
        assertEquals(3, habit(readId).currentStreak)
        waitForText(str(R.string.streak_label, 3))

        // The first log of the day without Pro asks for the ad and saves nothing until it grants.
        enterManual("0 / 20 pages", "20")
        waitForText(str(R.string.ad_gate_first_log_title))
        // Cancelling keeps the day empty and the bar back at the stored amount.
        click(str(R.string.action_cancel))
        waitUntil("prompt closed") { !has(str(R.string.ad_gate_first_log_title)) }
        assertEquals(null, log(readId))
        assertTrue(has("0 / 20 pages"))
        enterManual("0 / 20 pages", "20")
        waitForText(str(R.string.ad_gate_first_log_title))
        click(str(R.string.watch_rewarded_video))
        waitUntil("logged") { log(readId)?.loggedIntensity == 20 }
        // Once the ad grants, the entry is saved and the ad manager records that today's first-log
        // ad was watched.
        assertTrue(app.container.adMobManager.hasWatchedFirstDailyLogAdToday(today.toString()))
        waitForText(str(R.string.detail_saved_offline))
        assertEquals(DailyLogStatus.COMPLETED.name, log(readId)!!.status)
        // Today at 20 of 20 extends the streak from 3 to 4.
        assertEquals(4, habit(readId).currentStreak)
        waitForText(str(R.string.streak_label, 4))
        // The 21-day grid follows the current consolidation window, which starts three days back.
        val logs = runBlocking { repo.observeLogsForHabit(readId).first() }
        assertEquals(
            today.minusDays(3),
            HabitDomainEngine.computeConsolidationWindowStart(FrequencyType.DAILY, 127, logs, today, today),
        )

        // A second log the same day is not asked again.
        enterManual("20 / 20 pages", "7")
        // Entering 7 of 20 replaces the day's amount, so the status drops to PARTIAL with no
        // prompt.
        waitUntil("second log") { log(readId)?.loggedIntensity == 7 }
        assertFalse(has(str(R.string.ad_gate_first_log_title)))
        assertEquals(DailyLogStatus.PARTIAL.name, log(readId)!!.status)

        // Archiving after the confirm (the dialog's button is the last one) leaves home without it.
        click(str(R.string.action_archive))
        waitForText(str(R.string.archive_confirm_title))
        var confirm = nodes().last { str(R.string.action_archive) in it.texts() }
        // Climbs from the last "archive" text node to its clickable ancestor, the dialog's confirm
        // button.
        while (SemanticsActions.OnClick !in confirm.config) confirm = confirm.parent!!
        click(confirm)
        // Archived is stored as 1; home must list Meditate and no longer Read.
        waitUntil("archived") { habit(readId).isArchived == 1 && has("Meditate") && !has("Read") }
        assertEquals(listOf("Meditate"), activeHabits().map { it.title })
    }
}

@RunWith(RobolectricTestRunner::class)
class HabitTimerTest : HabitDetailDriver() {
    /**
     * Takes the intent the screen last sent with startService and runs onStartCommand with the
     * given start id. The first call builds and creates the service; later calls hand the intent
     * to the existing one.
     */
    private fun runStartedService(service: ServiceController<HabitTimerForegroundService>?, startId: Int):
        ServiceController<HabitTimerForegroundService> {
        val intent = shadowOf(app as Application).nextStartedService
        // Fails unless the screen started the service for this step.
        assertNotNull(intent)
        return (service?.withIntent(intent) ?: Robolectric.buildService(HabitTimerForegroundService::class.java, intent).create())
            .startCommand(0, startId)
    }

    private fun timer() = runBlocking { db.timerDao().getActiveTimer(meditateId) }

    private fun press(text: String) {
        // Waits until the button both shows and is enabled before clicking it.
        waitUntil(text) { has(text) && enabled(text) }
        click(text)
    }

    @Test
    fun timerRunsInTheForegroundServiceKeepsElapsedOverPauseAndFinishAddsToTheDay() {
        start { meditateId }
        // From the detail, the start-timer action opens the timer screen; play sends the first
        // service start.
        click(str(R.string.action_start_timer))
        press(str(R.string.timer_play))
        val service = runStartedService(null, 1)
        // Running means the timer row's state and a foreground notification from the service.
        waitUntil("running") { timer()?.state == "RUNNING" && shadowOf(service.get()).lastForegroundNotification != null }
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The notification title is the running-title string formatted with the habit's title.
        assertEquals(str(R.string.timer_running_title, "Meditate"), shadowOf(notification).contentTitle)

        // ShadowSystemClock moves the clock by 90 s at once. The waits after it add further looper
        // time, so the paused value may be a few seconds over 90, hence the range 90 to 99.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        press(str(R.string.timer_pause))
        runStartedService(service, 2)
        waitUntil("paused") { timer()?.state == "PAUSED" }
        val paused = timer()!!.accumulatedSecondsBeforePause
        assertTrue("paused at $paused", paused in 90..99)
        // Time passing while paused is not counted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        press(str(R.string.timer_resume))
        runStartedService(service, 3)
        waitUntil("resumed") { timer()?.state == "RUNNING" }
        // Resuming keeps the paused seconds as the base for the next run.
        assertEquals(paused, timer()!!.accumulatedSecondsBeforePause)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))

        // Finish saves the session into today's log, stops the service and leaves the screen.
        press(str(R.string.timer_finish_save))
        runStartedService(service, 4)
        waitUntil("stopped") { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(null, timer())
        val seconds = log(meditateId)!!.timerIntensitySeconds
        // The paused seconds plus the 30 s advance, with up to 10 s more from waiting; the detail
        // then shows it in whole minutes.
        assertTrue("saved $seconds", seconds in paused + 30..paused + 40)
        waitForText(str(R.string.detail_timer_logged, seconds / 60))

        // Manual time from the timer screen (hours, minutes) adds to the day and leaves again.
        click(str(R.string.action_start_timer))
        waitForText("Registro manual")
        // Field 1 is minutes, so 5 adds 5 × 60 = 300 seconds to the day.
        type(1, "5")
        press("Guardar registro")
        waitUntil("manual") { log(meditateId)!!.loggedIntensity == seconds + 300 }
        waitForText(str(R.string.detail_daily_achievement_title))
    }
}

@RunWith(RobolectricTestRunner::class)
class HabitStatsFreezeTest : HabitDetailDriver() {
    @Test
    fun statsAndFreezeGoThroughTheAdOrStraightThroughForPro() {
        start { readId }
        click(str(R.string.action_stats))
        // Without Pro, stats sit behind the rewarded-ad prompt; watching replaces the detail with
        // the stats screen.
        waitForText(str(R.string.ad_gate_stats_title))
        click(str(R.string.watch_rewarded_video))
        waitUntil("stats") { has(str(R.string.stats_total_invested)) && !has(str(R.string.detail_daily_achievement_title)) }
        val summary = runBlocking {
            // The expected summary is built with the domain engine from the same habit and logs,
            // so the adherence percent on screen must match it.
            HabitDomainEngine.buildStatsSummary(repo.observeHabit(readId).first()!!, repo.observeLogsForHabit(readId).first(), today)
        }
        // Three days at 20 pages total 60.
        assertTrue(has("60 pages"))
        assertTrue(has("${summary.adherence30DaysPercent}%"))
        assertTrue(has(str(R.string.stats_weekly_trend)))
        back()

        // Freezing through the ad marks today FROZEN without breaking the streak.
        waitForDetail()
        click(str(R.string.action_freeze_streak))
        waitForText(str(R.string.ad_gate_freeze_title))
        click(str(R.string.watch_rewarded_video))
        waitUntil("frozen") { log(readId)?.status == DailyLogStatus.FROZEN.name }
        // Freezing today keeps the streak at no less than the three logged days.
        assertTrue(habit(readId).currentStreak >= 3)
        waitForText(str(R.string.status_frozen))

        // Pro: stats open with no prompt.
        makePro(freezes = 1)
        click(str(R.string.action_stats))
        waitForText(str(R.string.stats_total_invested))
        assertFalse(has(str(R.string.ad_gate_stats_title)))
        back()

        // Pro with a monthly freeze left freezes at once from the quota, with no prompt.
        waitForDetail()
        // Back from stats lands on the detail, back again on home, and from there Meditate's
        // detail opens.
        back()
        openDetail("Meditate")
        click(str(R.string.action_freeze_streak))
        // The day is marked before the quota is spent, in two writes.
        waitUntil("quota freeze") {
            // Meditate has no log today, so the quota freeze leaves a FROZEN row and spends the
            // single freeze, 1 to 0.
            log(meditateId)?.status == DailyLogStatus.FROZEN.name && state().proMonthlyFreezesRemaining == 0
        }
        assertFalse(has(str(R.string.ad_gate_freeze_title)))
    }
}
