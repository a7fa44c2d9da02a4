/*
 * Runs the Room database under Robolectric against real SQLite. The tests cover the DAOs for app
 * state, habits, logs, timers, freezes and the outbox, the cascade deletes, and the migration path
 * from schema version 1. Every test starts from the shared singleton database, wiped with
 * clearAllTables, so tests do not depend on each other's rows. The emitsAfter helper checks
 * observable queries: a write must trigger a new emission and not just match the current one. The
 * migration test builds its own file, legacy.db, outside the singleton.
 */
package com.soltetia.app.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these tests need only the database, not the app and its host stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * A minimal valid habit row. Only the id and the owner vary; every other column is fixed so
     * the assertions can compare known values.
     */
    private fun habit(id: String, userId: String? = null) = HabitEntity(
        id = id, userId = userId, desire = "Fit", title = "Run $id", intensityType = "QUANTITY",
        targetIntensity = 5, intensityUnit = "km", frequencyType = "DAILY", frequencyValue = 1,
        startedOn = "2024-05-01", clientUpdatedAtMs = 1L,
    )

    /**
     * A log row with no owner, so the claim tests can give it one. Both intensity fields take the
     * same amount.
     */
    private fun log(id: String, habitId: String, date: String, amount: Int) = HabitDailyLogEntity(
        id = id, habitId = habitId, userId = null, logDate = date, loggedIntensity = amount,
        manualIntensity = amount, timerIntensitySeconds = 0, targetSnapshot = 5, intensityLevel = 1,
        status = "PARTIAL", clientUpdatedAtMs = 1L,
    )

    /** Collects [flow], runs [write] after the first emission and waits for an emission matching [until]. */
    private suspend fun <T> Flow<T>.emitsAfter(write: suspend () -> Unit, until: (T) -> Boolean) = coroutineScope {
        // An unlimited channel means the collector never waits on the test. Each emission is
        // buffered in order until receive takes it.
        val seen = Channel<T>(Channel.UNLIMITED)
        // The flow is collected on IO, away from the test's blocking thread, so the DAO's query
        // can run.
        val job = launch(Dispatchers.IO) { collect { seen.send(it) } }
        // The first value received is the current result before the write. Requiring it not to
        // match proves that the later match comes from the write.
        assertFalse(until(seen.receive()))
        write()
        // Emissions that do not yet match are skipped. If no match arrives within 5 seconds, the
        // test fails with a timeout instead of hanging.
        withTimeout(5_000) { while (!until(seen.receive())) Unit }
        // Cancelling is needed because the collection never ends on its own, and coroutineScope
        // would otherwise wait for it forever.
        job.cancel()
    }

    @Test
    fun appDatabaseStoresAndObservesEveryTable() = runBlocking {
        val db = SoltetiaDatabase.getInstance(context)
        // clearAllTables is a blocking call, so it is moved off the test thread onto IO.
        withContext(Dispatchers.IO) { db.clearAllTables() }

        val appState = db.appStateDao()
        // The first state emission is null on the empty table. The upsert must make a non-null row
        // appear.
        appState.observeState().emitsAfter({ appState.upsert(LocalAppStateEntity(localDeviceId = "dev", updatedAtMs = 1L)) }) { it != null }
        // Upsert replaces the one state row: getState returns the copy with 2 credits, not a
        // second row.
        appState.upsert(appState.getState()!!.copy(extraHabitCredits = 2, updatedAtMs = 2L))
        assertEquals(2, appState.getState()!!.extraHabitCredits)

        val habits = db.habitDao()
        habits.observeActiveHabits().emitsAfter({ habits.upsert(habit("h1")) }) { it.map(HabitEntity::id) == listOf("h1") }
        // One call both inserts h2, already archived, and renames h1. This checks that upsertAll
        // both adds new rows and updates existing ones.
        habits.upsertAll(listOf(habit("h2").copy(isArchived = 1), habit("h1").copy(title = "Swim")))
        assertEquals("Swim", habits.getById("h1")!!.title)
        // Two habits are stored, but only h1 is active, because h2 is archived.
        assertEquals(1, habits.getActiveHabitCount())
        assertEquals(listOf("h2"), habits.observeArchivedHabits().first().map(HabitEntity::id))
        // h2 was saved with a null owner. The claim gives it u1, which the next line confirms.
        habits.claimAnonymousHabits("u1")
        assertEquals("u1", habits.getById("h2")!!.userId)

        val logs = db.dailyLogDao()
        // The query covers 1 to 7 May, and the log for 2 May falls inside it, so the list goes
        // from empty to one row.
        logs.observeLogsBetweenDates("2024-05-01", "2024-05-07").emitsAfter({ logs.upsert(log("l1", "h1", "2024-05-02", 2)) }) { it.size == 1 }
        // The same id again updates the day's row in place.
        logs.upsert(log("l1", "h1", "2024-05-02", 4))
        assertEquals(4, logs.getLog("h1", "2024-05-02")!!.loggedIntensity)
        logs.claimAnonymousLogs("u1")
        assertEquals("u1", logs.getLogsForHabit("h1").single().userId)

        val timers = db.timerDao()
        // The copy below changes only the state and the paused seconds, so the row is identified
        // by habit h1 both times.
        val running = ActiveTimerStateEntity("h1", "RUNNING", 10L, 20L, 0, 30L)
        timers.observeAnyActiveTimer().emitsAfter({ timers.upsertActiveTimer(running) }) { it?.habitId == "h1" }
        timers.upsertActiveTimer(running.copy(state = "PAUSED", accumulatedSecondsBeforePause = 60))
        assertEquals("PAUSED", timers.getActiveTimer("h1")!!.state)
        timers.insertSession(HabitTimerSessionEntity("s1", "h1", null, "2024-05-02", 0L, 60_000L, 60, 1L))
        timers.insertSession(HabitTimerSessionEntity("s2", "h1", null, "2024-05-02", 0L, 30_000L, 30, 1L))
        // Two sessions on the same habit and date, of 60 and 30, add up to 90.
        assertEquals(90, timers.sumDurationForHabitDate("h1", "2024-05-02"))
        timers.deleteActiveTimer("h1")
        assertNull(timers.getAnyActiveTimer())

        // Deleting a habit cascades to its logs and sessions (foreign keys are on).
        habits.deleteAll()
        // The habit delete cascades, so the log of 2 May is gone for every habit.
        assertTrue(logs.getLogsForDate("2024-05-02").isEmpty())
        // With no sessions left, the sum comes back as 0, not null.
        assertEquals(0, timers.sumDurationForHabitDate("h1", "2024-05-02"))
    }

    @Test
    fun freezeOfAHabitAndDateIsStoredOnce() = runBlocking {
        val db = SoltetiaDatabase.getInstance(context)
        withContext(Dispatchers.IO) { db.clearAllTables() }
        // The freezes refer to h1. With foreign keys enforced, the habit has to exist before any
        // freeze is inserted.
        db.habitDao().upsert(habit("h1"))
        val freezes = db.streakFreezeDao()
        val freeze = StreakFreezeEventEntity("f1", "h1", null, "2024-05-03", "PRO_QUOTA", null, 5L)
        // A positive result is the new row id, so the first freeze of 3 May is stored.
        assertTrue(freezes.insert(freeze) > 0)
        // -1 means the insert was ignored. A second freeze of the same habit and day is refused
        // even with a new id and a new funding source.
        assertEquals(-1L, freezes.insert(freeze.copy(id = "f2", fundingSource = "REWARDED_AD")))
        // A pulled copy of the same day replaces the local one instead of adding a row.
        freezes.insertAll(listOf(freeze.copy(id = "srv", userId = "u1", serverVersion = 7L)))
        // A different day, 4 May, is a new row. It keeps the default server version and has no
        // owner until the claim below.
        freezes.insert(freeze.copy(id = "f3", frozenDate = "2024-05-04"))
        freezes.claimAnonymousFreezes("u1")
        // Each row is joined into one string: date, id, server version and owner. The pulled row
        // keeps its id srv, version 7 and owner u1; f3 shows version 0 and the owner u1 it got
        // from the claim.
        assertEquals(listOf("2024-05-03|srv|7|u1", "2024-05-04|f3|0|u1"), rows(db, "SELECT frozen_date || '|' || id || '|' || server_version || '|' || user_id FROM streak_freeze_events ORDER BY frozen_date"))
        freezes.deleteAll()
        // COUNT(*) is read back as text through the rows helper, which is why the expected value
        // is the string "0".
        assertEquals(listOf("0"), rows(db, "SELECT COUNT(*) FROM streak_freeze_events"))
    }

    @Test
    fun outboxKeepsOrderDeletesAckedAndCountsRetries() = runBlocking {
        val db = SoltetiaDatabase.getInstance(context)
        withContext(Dispatchers.IO) { db.clearAllTables() }
        val outbox = db.outboxDao()
        // Each item is identified by its mutation id and carries a timestamp. Only those two
        // values differ between items.
        fun item(id: String, at: Long) = SyncOutboxEntity(id, "HABIT", "h1", "UPSERT", "{}", at)
        // The pending count starts at 0 and must become 1 after the first enqueue.
        outbox.observePendingCount().emitsAfter({ outbox.enqueue(item("m2", 20L)) }) { it == 1 }
        outbox.enqueue(item("m1", 10L))
        outbox.enqueue(item("m3", 30L))
        outbox.enqueue(item("m4", 40L))
        // m2 was enqueued before m1, but the batch puts m1 first. Pending items come back ordered
        // by their timestamp, not by when they were added, and the limit keeps the first two.
        assertEquals(listOf("m1", "m2"), outbox.getPendingBatch(limit = 2).map { it.mutationId })
        outbox.incrementRetry("m3", "HTTP 500")
        // A null error on the second retry replaces the earlier text, as the lastError check below
        // shows.
        outbox.incrementRetry("m3", null)
        // An id that is not in the table is ignored; only m1 and m2 are removed.
        outbox.deleteByIds(listOf("m1", "m2", "unknown"))
        val left = outbox.getPendingBatch()
        assertEquals(listOf("m3", "m4"), left.map { it.mutationId })
        // m3 was retried twice, so its count is 2.
        assertEquals(2, left[0].retryCount)
        assertNull(left[0].lastError)
        // The count starts at 2, with m3 and m4 left, and must fall to 0 after deleteAll.
        outbox.observePendingCount().emitsAfter({ outbox.deleteAll() }) { it == 0 }
    }

    @Test
    fun version1FileIsMigratedTo4() = runBlocking {
        // A version-1 file: today's schema without the columns MIGRATION_1_2..3_4 add, no Room
        // identity yet, and rows an older app wrote.
        Room.databaseBuilder(context, SoltetiaDatabase::class.java, "legacy.db").build().apply {
            // Opening the writable database is what creates the file with today's schema. Room
            // does not allow this on the main thread, so it runs on IO.
            withContext(Dispatchers.IO) { openHelper.writableDatabase }
            close()
        }
        // The file is changed with plain SQLite, bypassing Room, so that it looks like a file an
        // older app left behind.
        SQLiteDatabase.openDatabase(context.getDatabasePath("legacy.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { old ->
            listOf("habits" to "reminder_enabled", "habits" to "reminder_hour", "habits" to "reminder_minute",
                "local_app_state" to "theme_style", "local_app_state" to "onboarding_completed")
                .forEach { (table, column) -> old.execSQL("ALTER TABLE $table DROP COLUMN $column") }
            old.execSQL("DROP TABLE room_master_table")
            // The values go by column position and must match the columns that remain after the
            // drops. Adding or reordering a column changes these lists.
            old.execSQL("INSERT INTO local_app_state VALUES (1, 'dev', NULL, NULL, 'es', 0, 0, 0, NULL, 0, 0, 0, 1)")
            old.execSQL("INSERT INTO habits VALUES ('h1', NULL, 'Fit', 'Run', 'QUANTITY', 5, 'km', 'DAILY', 1, '2024-05-01', 21, 0, NULL, 0, 0, '#10B981', 0, 1, 0, NULL)")
            // Setting the SQLite user version to 1 makes Room run all three migrations when the
            // file is opened next.
            old.version = 1
        }
        // Building the database does not migrate it yet. The migrations run on the first access,
        // the getState call below.
        val db = Room.databaseBuilder(context, SoltetiaDatabase::class.java, "legacy.db")
            .addMigrations(SoltetiaDatabase.MIGRATION_1_2, SoltetiaDatabase.MIGRATION_2_3, SoltetiaDatabase.MIGRATION_3_4)
            .build()
        // The state row only exists if the migrations kept the old row. The !! fails the test if
        // the row was lost.
        val state = db.appStateDao().getState()!!
        // A user who already had a habit counts as onboarded; new columns take their defaults.
        assertEquals(1, state.onboardingCompleted)
        assertEquals("CLASSIC", state.themeStyle)
        assertEquals("es", state.preferredLocale)
        val h1 = db.habitDao().getById("h1")!!
        assertEquals(0, h1.reminderEnabled)
        assertNull(h1.reminderHour)
        // The user version is read from the open database to confirm that the file now stands at
        // 4.
        assertEquals(4, withContext(Dispatchers.IO) { db.openHelper.readableDatabase.version })
        db.close()
    }

    /**
     * Runs raw SQL on IO and returns the first column of every row as a string. The cursor is
     * closed by use, even when an assertion later fails.
     */
    private suspend fun rows(db: SoltetiaDatabase, sql: String): List<String> = withContext(Dispatchers.IO) {
        db.query(sql, null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    }
}
