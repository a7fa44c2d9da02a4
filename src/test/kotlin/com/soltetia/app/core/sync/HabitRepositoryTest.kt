/*
 * Exercises the habit repository's offline write paths through the app container that AppDriver
 * exposes. Each test checks the Room rows a call leaves and the sync outbox rows it queues. Every
 * test logs out first, so nothing drains the outbox and queued mutations can be counted. Each test
 * creates its own habit. Outbox rows are filtered by entity id or by payload text, so rows for
 * other entities in the same database do not count.
 */
package com.soltetia.app.core.sync

import android.os.Looper
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.RewardedActionType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.feature.AppDriver
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The repository's local write paths, driven through the app's own AppContainer while signed out.
 */
@RunWith(RobolectricTestRunner::class)
class HabitRepositoryTest : AppDriver() {
    /**
     * These are getters, so they resolve against the running test's application; today comes from
     * the repository's own time provider, the clock its writes use.
     */
    private val db get() = app.container.database
    private val today get() = repo.timeProvider.todayLocalDate()

    @Before
    fun signedOut() = runBlocking {
        // Local paths only: no sync may drain the outbox under these tests.
        repo.logout()
    }

    /**
     * Reads pending rows with a limit far above what these tests queue, then keeps only one
     * entity's rows, since other entities' mutations may be pending too.
     */
    private fun outboxFor(entityId: String): List<SyncOutboxEntity> = runBlocking {
        db.outboxDao().getPendingBatch(100_000).filter { it.entityId == entityId }
    }

    /**
     * Creates a DAILY habit starting today and returns its id; TIME habits get "min" as unit,
     * everything else "reps".
     */
    private fun newHabit(type: IntensityType = IntensityType.QUANTITY, target: Int = 10): String = runBlocking {
        repo.createHabit(
            desire = "Be fit",
            title = "Push-ups",
            intensityType = type,
            target = target,
            unit = if (type == IntensityType.TIME) "min" else "reps",
            frequency = FrequencyType.DAILY,
            127,
        )
    }

    private fun habit(id: String) = runBlocking { db.habitDao().getById(id)!! }

    /**
     * Returns the stored log for the day daysAgo before today, or null when that day has no row.
     */
    private fun log(id: String, daysAgo: Long) =
        runBlocking { db.dailyLogDao().getLog(id, today.minusDays(daysAgo).toString()) }

    @Test
    fun habitIsCreatedEditedArchivedAndUnarchived() = runBlocking {
        val id = newHabit()
        assertEquals("Push-ups", habit(id).title)
        assertEquals(today.toString(), habit(id).startedOn)
        assertTrue(repo.observeActiveHabits().first().any { it.id == id })

        repo.saveFromEditor(
            id = id, desire = "Be strong", title = "Squats", intensityType = IntensityType.QUANTITY,
            targetIntensity = 20, intensityUnit = "reps", frequencyType = FrequencyType.SPECIFIC_DAYS,
            frequencyValue = 21, reminderEnabled = true, reminderHour = 7, reminderMinute = 30,
        )
        val edited = repo.observeHabit(id).first()!!
        assertEquals("Squats", edited.title)
        assertEquals(20, edited.targetIntensity)
        assertEquals(FrequencyType.SPECIFIC_DAYS, edited.frequencyType)
        assertTrue(edited.reminderEnabled)
        assertEquals(7, edited.reminderHour)

        repo.setHabitArchived(id, true)
        assertTrue(repo.observeArchivedHabits().first().any { it.id == id })
        assertFalse(repo.observeActiveHabits().first().any { it.id == id })
        repo.setHabitArchived(id, false)
        assertTrue(repo.observeActiveHabits().first().any { it.id == id })

        // create, edit, archive, unarchive: one HABIT upsert each, payload in the wire shape.
        val mutations = outboxFor(id)
        // Four calls give four rows, because each mutation is queued on its own rather than merged
        // per entity. The last row carries the final, unarchived Squats state.
        assertEquals(4, mutations.size)
        assertTrue(mutations.all { it.entityType == "HABIT" && it.operation == "UPSERT" })
        assertTrue(mutations.last().payloadJson.contains("\"title\":\"Squats\""))
        assertTrue(mutations.last().payloadJson.contains("\"isArchived\":false"))
    }

    @Test
    fun editorCreateSpendsTheCreditTheAdGranted() = runBlocking {
        repo.ensureAppState()
        val before = repo.ensureAppState().extraHabitCredits
        // One CREATE_EXTRA_HABIT grant adds exactly one credit. The editor save with a null id
        // then creates a habit and spends it, so the count returns to before.
        repo.grantRewardedAdUnlock(RewardedActionType.CREATE_EXTRA_HABIT)
        assertEquals(before + 1, repo.ensureAppState().extraHabitCredits)
        repo.saveFromEditor(
            id = null, desire = "Read", title = "Pages", intensityType = IntensityType.QUANTITY,
            targetIntensity = 5, intensityUnit = "pages", frequencyType = FrequencyType.DAILY,
            frequencyValue = 127, reminderEnabled = false, reminderHour = null, reminderMinute = null,
        )
        assertEquals(before, repo.ensureAppState().extraHabitCredits)
        assertTrue(repo.observeActiveHabits().first().any { it.title == "Pages" })

        repo.grantRewardedAdUnlock(RewardedActionType.UNLOCK_WEEK_LOGS)
        // The week unlock is stored as an epoch-ms deadline, which the grant sets later than the
        // provider's current time.
        assertTrue(repo.ensureAppState().weekEditUnlockedUntilMs > repo.timeProvider.nowEpochMs())
    }

    @Test
    fun aDayLoggedTwiceStaysOneRow() = runBlocking {
        val id = newHabit(target = 10)
        // Signed out, so the save stays offline.
        assertFalse(repo.logDailyIntensity(id, today, 4, UnlockSource.LIVE))
        assertEquals("PARTIAL", log(id, 0)!!.status)
        assertFalse(repo.logDailyIntensity(id, today, 10, UnlockSource.LIVE))

        val logs = db.dailyLogDao().getLogsForHabit(id)
        // The second save of the same day updates that row in place: 10 of 10 makes it COMPLETED
        // while intensityLevel still reads 4. Each save queues its own DAILY_LOG row.
        assertEquals(1, logs.size)
        assertEquals(10, logs[0].loggedIntensity)
        assertEquals("COMPLETED", logs[0].status)
        assertEquals(4, logs[0].intensityLevel)

        val mutations = outboxFor(logs[0].id)
        assertEquals(2, mutations.size)
        assertTrue(mutations.all { it.entityType == "DAILY_LOG" })
        assertTrue(mutations.last().payloadJson.contains("\"loggedIntensity\":10"))
    }

    @Test
    fun timerStartPauseResumeFinishAddsItsSecondsToTheDay() = runBlocking {
        val id = newHabit(IntensityType.TIME, target = 600)
        // Robolectric's paused main looper moves the system clock by each idleFor. That is the
        // only time passing here, so 30 s running, 100 s paused and 15 s running total 30 + 15 =
        // 45.
        val looper = shadowOf(Looper.getMainLooper())
        repo.startOrResumeTimer(id)
        looper.idleFor(Duration.ofSeconds(30))
        repo.pauseTimer(id)
        assertEquals(30, db.timerDao().getActiveTimer(id)!!.accumulatedSecondsBeforePause)
        // Paused time does not count.
        looper.idleFor(Duration.ofSeconds(100))
        repo.startOrResumeTimer(id)
        looper.idleFor(Duration.ofSeconds(15))
        repo.finishAndSaveTimer(id)

        // Finishing deletes the active timer row, writes 45 to both timerIntensitySeconds and
        // loggedIntensity, and queues one TIMER_SESSION, found by the habit id inside its payload.
        assertNull(db.timerDao().getActiveTimer(id))
        val day = log(id, 0)!!
        assertEquals(45, day.timerIntensitySeconds)
        assertEquals(45, day.loggedIntensity)
        val sessions = db.outboxDao().getPendingBatch(100_000).filter { it.entityType == "TIMER_SESSION" && it.payloadJson.contains(id) }
        assertEquals(1, sessions.size)
        assertTrue(sessions[0].payloadJson.contains("\"durationSeconds\":45"))

        // A manual entry adds to the same day's row.
        repo.addManualTimeEntry(id, today, 120)
        // The 120 manual seconds join the 45 timed ones in one row: 45 + 120 = 165 logged, with
        // 120 also kept as manualIntensity.
        assertEquals(1, db.dailyLogDao().getLogsForHabit(id).size)
        assertEquals(165, log(id, 0)!!.loggedIntensity)
        assertEquals(120, log(id, 0)!!.manualIntensity)
    }

    @Test
    fun streaksBestAndConsolidationFollowTheLogs() = runBlocking {
        val id = newHabit(target = 1)
        // Logs every day from 20 days back through today at the target, oldest first, so current,
        // best and consolidated counts all end at 21.
        for (daysAgo in 20L downTo 0L) repo.logDailyIntensity(id, today.minusDays(daysAgo), 1, UnlockSource.PRO_EDIT)
        habit(id).let {
            assertEquals(21, it.currentStreak)
            assertEquals(21, it.bestStreak)
            assertEquals(21, it.consolidatedDaysCount)
            assertNotNull(it.consolidatedAtMs)
        }
        val consolidatedAt = habit(id).consolidatedAtMs

        // A missed day in the middle splits the run into 10 and 10.
        repo.logDailyIntensity(id, today.minusDays(10), 0, UnlockSource.PRO_EDIT)
        habit(id).let {
            assertEquals("MISSED", log(id, 10)!!.status)
            assertEquals(10, it.currentStreak)
            assertEquals(10, it.bestStreak)
            assertEquals(10, it.consolidatedDaysCount)
            // Consolidation, once reached, keeps its moment.
            assertEquals(consolidatedAt, it.consolidatedAtMs)
        }
    }

    @Test
    fun freezeMarksTheDayFrozenAndSpendsAProFreezeOnlyByQuota() = runBlocking {
        val id = newHabit(target = 1)
        // The test's own call makes this user Pro with two monthly freezes.
        val state = db.appStateDao().getState()!!
        db.appStateDao().upsert(state.copy(isProCached = 1, proEntitlementUntilMs = null, proMonthlyFreezesRemaining = 2))

        repo.logDailyIntensity(id, today.minusDays(2), 1, UnlockSource.PRO_EDIT)
        // PRO_QUOTA spends one freeze (2 to 1); the REWARDED_AD freeze below, with its nonce,
        // leaves the count at 1.
        repo.freezeStreak(id, today.minusDays(1), "PRO_QUOTA", null)
        assertEquals("FROZEN", log(id, 1)!!.status)
        assertEquals(1, repo.ensureAppState().proMonthlyFreezesRemaining)

        repo.freezeStreak(id, today, "REWARDED_AD", "nonce-1")
        assertEquals("FROZEN", log(id, 0)!!.status)
        assertEquals(1, repo.ensureAppState().proMonthlyFreezesRemaining)

        // Frozen days keep the streak alive.
        assertEquals(1, habit(id).currentStreak)
        val freezes = db.outboxDao().getPendingBatch(100_000).filter { it.entityType == "STREAK_FREEZE" && it.payloadJson.contains(id) }
        assertEquals(2, freezes.size)
        assertTrue(freezes.any { it.payloadJson.contains("\"fundingSource\":\"PRO_QUOTA\"") })
        // Puts the user back to non-Pro with no freezes once the checks are done.
        db.appStateDao().upsert(db.appStateDao().getState()!!.copy(isProCached = 0, proMonthlyFreezesRemaining = 0))
    }
}
