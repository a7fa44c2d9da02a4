package com.soltetia.app.feature

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.SoltetiaDatabase
import com.soltetia.app.domain.DailyLogStatus
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.RewardedActionType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.feature.timer.HabitTimerForegroundService
import com.soltetia.app.host.Host
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 5-7, 9-11 and 13: habit detail, logging with the first-log ad, timer, stats, freeze, archive. */
@RunWith(RobolectricTestRunner::class)
class HabitDetailTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startHost() {
            Host.start()
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<SoltetiaApp>()
    private val repo get() = app.container.repository
    private val db get() = app.container.database
    private val today get() = repo.timeProvider.todayLocalDate()
    private var readId = ""
    private var meditateId = ""

    // Home with two habits: "Read" (20 pages, done on the three days before today) and "Meditate"
    // (10 minutes); the week unlock is already granted so a past day opens without a prompt.
    private val seed = object : TestWatcher() {
        override fun starting(description: Description) {
            runBlocking { seedHabits() }
        }
    }

    private suspend fun seedHabits() {
        repo.ensureAppState()
        readId = repo.createHabit("Learn more", "Read", IntensityType.QUANTITY, 20, "pages", FrequencyType.DAILY, 127)
        (1L..3L).forEach { repo.logDailyIntensity(readId, today.minusDays(it), 20, UnlockSource.PRO_EDIT) }
        meditateId = repo.createHabit("Calm", "Meditate", IntensityType.TIME, 600, "min", FrequencyType.DAILY, 127)
        repo.grantRewardedAdUnlock(RewardedActionType.UNLOCK_WEEK_LOGS)
        repo.markOnboardingCompleted()
    }

    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(composeRule)

    @After
    fun dropDatabaseSingleton() {
        SoltetiaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun exists(matcher: SemanticsMatcher) =
        composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitFor { exists(hasText(text)) }

    private fun log(id: String, daysAgo: Long = 0): HabitDailyLogEntity? =
        runBlocking { db.dailyLogDao().getLog(id, today.minusDays(daysAgo).toString()) }

    private fun habit(id: String) = runBlocking { db.habitDao().getById(id)!! }

    /** Opens a habit's detail from its home card; home's card is gone once its "Objetivo" label is. */
    private fun openDetail(title: String, dateTitle: String = str(R.string.detail_daily_achievement_title)) {
        waitFor { exists(hasText(title) and hasClickAction()) }
        composeRule.onAllNodes(hasText(title) and hasClickAction()).onFirst().performClick()
        waitFor { exists(hasText(dateTitle)) && !exists(hasText("Objetivo")) }
    }

    private fun badge(text: String) = composeRule.onNode(hasText(text) and hasClickAction())

    private fun enterManual(badgeText: String, value: String) {
        badge(badgeText).performClick()
        waitForText(str(R.string.manual_edit_dialog_title))
        composeRule.onNode(hasSetTextAction()).performTextReplacement(value)
        composeRule.onNodeWithText(str(R.string.detail_save_log)).performClick()
    }

    @Test
    fun pastDayShowsItsProgressAndTodayLogsThroughTheFirstLogAdOnce() {
        // A past day (picked in the home strip) shows that day's stored progress.
        val pastDay = today.minusDays(2)
        waitFor { exists(hasText(pastDay.dayOfMonth.toString()) and hasClickAction()) }
        composeRule.onAllNodes(hasText(pastDay.dayOfMonth.toString()) and hasClickAction()).onFirst().performClick()
        openDetail("Read", str(R.string.detail_daily_achievement_date_title, pastDay.toString()))
        badge("20 / 20 pages").assertExists()
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // Today: nothing yet; the streak counts the three days before.
        composeRule.onAllNodes(hasText(today.dayOfMonth.toString()) and hasClickAction()).onFirst().performClick()
        openDetail("Read")
        val streakBefore = habit(readId).currentStreak
        assertEquals(3, streakBefore)
        composeRule.onNodeWithText(str(R.string.streak_label, 3)).assertExists()

        // The first log of the day without Pro asks for the ad and saves nothing until it grants.
        enterManual("0 / 20 pages", "20")
        waitForText(str(R.string.ad_gate_first_log_title))
        // Cancelling keeps the day empty and the bar back at the stored amount.
        composeRule.onNodeWithText(str(R.string.action_cancel)).performClick()
        waitFor { !exists(hasText(str(R.string.ad_gate_first_log_title))) }
        assertEquals(null, log(readId))
        badge("0 / 20 pages").assertExists()
        enterManual("0 / 20 pages", "20")
        waitForText(str(R.string.ad_gate_first_log_title))
        composeRule.onNodeWithText(str(R.string.watch_rewarded_video)).performClick()
        waitFor { log(readId)?.loggedIntensity == 20 }
        assertTrue(app.container.adMobManager.hasWatchedFirstDailyLogAdToday(today.toString()))
        waitForText(str(R.string.detail_saved_offline))
        assertEquals(DailyLogStatus.COMPLETED.name, log(readId)!!.status)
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
        waitFor { log(readId)?.loggedIntensity == 7 }
        assertFalse(exists(hasText(str(R.string.ad_gate_first_log_title))))
        assertEquals(DailyLogStatus.PARTIAL.name, log(readId)!!.status)
    }

    private fun runStartedService(controller: ServiceController<HabitTimerForegroundService>?, startId: Int):
        ServiceController<HabitTimerForegroundService> {
        val intent = shadowOf(app as Application).nextStartedService
        assertNotNull(intent)
        return (controller?.withIntent(intent) ?: Robolectric.buildService(HabitTimerForegroundService::class.java, intent).create())
            .startCommand(0, startId)
    }

    private fun timer() = runBlocking { db.timerDao().getActiveTimer(meditateId) }

    @Test
    fun timerRunsInTheForegroundServiceKeepsElapsedOverPauseAndFinishAddsToTheDay() {
        openDetail("Meditate")
        composeRule.onNodeWithText(str(R.string.action_start_timer)).performClick()
        waitForText(str(R.string.timer_play))
        composeRule.onNodeWithText(str(R.string.timer_play)).performClick()
        val service = runStartedService(null, 1)
        waitFor { timer()?.state == "RUNNING" && shadowOf(service.get()).lastForegroundNotification != null }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(str(R.string.timer_running_title, "Meditate"), shadowOf(notification).contentTitle)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        waitForText(str(R.string.timer_pause))
        composeRule.onNodeWithText(str(R.string.timer_pause)).performClick()
        runStartedService(service, 2)
        waitFor { timer()?.state == "PAUSED" }
        val paused = timer()!!.accumulatedSecondsBeforePause
        assertTrue("paused at $paused", paused in 90..99)
        // Time passing while paused is not counted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        waitForText(str(R.string.timer_resume))
        composeRule.onNodeWithText(str(R.string.timer_resume)).performClick()
        runStartedService(service, 3)
        waitFor { timer()?.state == "RUNNING" }
        assertEquals(paused, timer()!!.accumulatedSecondsBeforePause)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))

        // Finish saves the session into today's log, stops the service and leaves the screen.
        waitFor { exists(hasText(str(R.string.timer_finish_save)) and hasClickAction()) }
        composeRule.onNodeWithText(str(R.string.timer_finish_save)).performClick()
        runStartedService(service, 4)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(null, timer())
        val seconds = log(meditateId)!!.timerIntensitySeconds
        assertTrue("saved $seconds", seconds in paused + 30..paused + 40)
        waitForText(str(R.string.detail_timer_logged, seconds / 60))

        // Manual time from the timer screen adds to the day and leaves again.
        composeRule.onNodeWithText(str(R.string.action_start_timer)).performClick()
        waitForText("Registro manual")
        composeRule.onAllNodes(hasSetTextAction())[1].performTextReplacement("5")
        composeRule.onNodeWithText("Guardar registro").performScrollTo().performClick()
        waitFor { log(meditateId)!!.loggedIntensity == seconds + 300 }
        waitForText(str(R.string.detail_daily_achievement_title))
    }

    @Test
    fun statsOpenAfterTheAdOrDirectlyForProWithTheComputedNumbers() {
        openDetail("Read")
        composeRule.onNodeWithText(str(R.string.action_stats)).performScrollTo().performClick()
        waitForText(str(R.string.ad_gate_stats_title))
        composeRule.onNodeWithText(str(R.string.watch_rewarded_video)).performClick()
        waitFor { exists(hasText(str(R.string.stats_total_invested))) && !exists(hasText(str(R.string.detail_daily_achievement_title))) }
        val summary = HabitDomainEngine.buildStatsSummary(
            runBlocking { repo.observeHabit(readId).first()!! },
            runBlocking { repo.observeLogsForHabit(readId).first() },
            today,
        )
        composeRule.onNodeWithText("60 pages").assertExists()
        composeRule.onNodeWithText("${summary.adherence30DaysPercent}%").assertExists()
        composeRule.onNodeWithText(str(R.string.stats_weekly_trend)).assertExists()
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // The test's own call makes the user Pro: stats open with no prompt.
        runBlocking {
            val state = db.appStateDao().getState()!!
            db.appStateDao().upsert(state.copy(isProCached = 1, proEntitlementUntilMs = null))
        }
        waitFor { runBlocking { repo.observeAppState().first()!!.isProCached } }
        waitForText(str(R.string.detail_daily_achievement_title))
        composeRule.onNodeWithText(str(R.string.action_stats)).performScrollTo().performClick()
        waitForText(str(R.string.stats_total_invested))
        assertFalse(exists(hasText(str(R.string.ad_gate_stats_title))))
    }

    @Test
    fun freezeThroughTheAdMarksTodayFrozenWithoutBreakingTheStreak() {
        openDetail("Read")
        composeRule.onNodeWithText(str(R.string.action_freeze_streak)).performScrollTo().performClick()
        waitForText(str(R.string.ad_gate_freeze_title))
        composeRule.onNodeWithText(str(R.string.watch_rewarded_video)).performClick()
        waitFor { log(readId)?.status == DailyLogStatus.FROZEN.name }
        assertTrue(habit(readId).currentStreak >= 3)
        waitForText(str(R.string.status_frozen))

        // Pro with a monthly freeze left freezes at once from the quota, with no prompt.
        runBlocking {
            val state = db.appStateDao().getState()!!
            db.appStateDao().upsert(state.copy(isProCached = 1, proEntitlementUntilMs = null, proMonthlyFreezesRemaining = 1))
        }
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openDetail("Meditate")
        composeRule.onNodeWithText(str(R.string.action_freeze_streak)).performScrollTo().performClick()
        waitFor { log(meditateId)?.status == DailyLogStatus.FROZEN.name }
        assertFalse(exists(hasText(str(R.string.ad_gate_freeze_title))))
        assertEquals(0, runBlocking { db.appStateDao().getState()!!.proMonthlyFreezesRemaining })
    }

    @Test
    fun archiveAfterConfirmLeavesHomeWithoutTheHabit() {
        openDetail("Read")
        composeRule.onNodeWithText(str(R.string.action_archive)).performClick()
        waitForText(str(R.string.archive_confirm_title))
        composeRule.onAllNodesWithText(str(R.string.action_archive)).onLast().performClick()
        waitFor { habit(readId).isArchived == 1 && exists(hasText("Meditate") and hasClickAction()) }
        assertFalse(exists(hasText("Read")))
        assertEquals(listOf("Meditate"), runBlocking { repo.observeActiveHabits().first() }.map { it.title })
    }
}
